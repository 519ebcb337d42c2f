/*
 * Carries a role's data as JSON: name, description, four kind flags, and lists of services and
 * inherited destinations; Lombok supplies accessors, a builder and both constructors.
 */
package com.qualadex.onesait.segittur.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.media.Schema.AccessMode;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@JsonInclude(Include.NON_NULL)
@Data
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class Role {

	/**
	 * Read-only in the OpenAPI schema; NON_NULL drops null fields, but the primitive flags are
	 * never null and always appear.
	 */
	@Schema(accessMode = AccessMode.READ_ONLY)
	private String id;
	private String name;
	private boolean serviceRole;
	private boolean destinationAppliedRole;
	private boolean companyRole;
	private boolean otherRole;
	private String description;
	private List<ServiceDTO> services;
	private List<DestinationDTO> inheritDestinations;

}

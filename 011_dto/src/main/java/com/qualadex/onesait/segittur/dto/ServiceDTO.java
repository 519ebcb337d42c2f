/*
 * A short view of a service; inheritDestinations gives each destination only by identifier and
 * name.
 */
package com.qualadex.onesait.segittur.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ServiceDTO {

	private String identifier;
	private String name;
	private String description;
	private List<DestinationDTO> inheritDestinations;
}

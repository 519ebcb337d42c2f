/*
 * One role by name, for a destination and its father given by identifier, plus a list of services.
 */
package com.qualadex.onesait.segittur.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class UserRoleAssociation {

	private String id;
	private String roleName;
	private String destinationIdentifier;
	private String destinationFatherIdentifier;
	private List<String> services;
}

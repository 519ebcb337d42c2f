/*
 * Groups the criteria a users request can carry; the boxed Booleans may be null, unlike primitive
 * flags.
 */
package com.qualadex.onesait.segittur.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class UsersRequestDTO {

	private String username;
	private Boolean active;
	private String roleName;
	private String destinationIdentifier;
	private List<String> services;
	private String search;
	private List<String> rolesType;
	private Boolean onlyUsersWithRoles;
}

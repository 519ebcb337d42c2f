/*
 * Body for creating a user; unlike User it carries the password, and roles stays null unless sent.
 */
package com.qualadex.onesait.segittur.dto;

import java.util.List;

import lombok.Data;

@Data
public class UserCreate {

	private String username;
	private String name;
	private String lastName;
	private String email;
	private String password;
	private String extraFields;
	private List<UserRoleAssociation> roles;
}

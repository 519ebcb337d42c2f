package com.qualadex.onesait.segittur.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class User {

	private String username;
	private String name;
	private String lastName;
	private String email;
	private boolean active;
	private String extraFields;
	private Date createdAt;
	private Date updatedAt;
	/**
	 * Starts empty, so role associations can be added to it directly.
	 */
	private List<UserRoleAssociation> roles = new ArrayList<>();
}

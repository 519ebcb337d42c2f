package com.qualadex.onesait.segittur.dto;

import lombok.Data;

/**
 * User data as the control panel takes it: fullName is "name/lastName" and role is a platform role
 * id.
 */
@Data
public class UserUpdate {

	private String username;
	private String mail;
	private String fullName;
	private String extraFields;
	private String role;
}

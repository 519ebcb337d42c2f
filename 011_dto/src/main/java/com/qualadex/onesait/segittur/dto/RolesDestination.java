package com.qualadex.onesait.segittur.dto;

import java.util.List;

import lombok.Data;

@Data
public class RolesDestination {

	private String destinationName;
	private String destinationIdentifier;
	/**
	 * True when the destination is self-managed, and so may manage others.
	 */
	private boolean parentDestination;
	private List<Role> roles;
}

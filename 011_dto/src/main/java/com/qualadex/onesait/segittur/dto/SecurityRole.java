package com.qualadex.onesait.segittur.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.util.Collection;

import lombok.Data;

/**
 * Roles a user holds for one service or one destination; an entry with neither holds the common
 * roles. Null fields are left out of the JSON.
 */
@JsonInclude(Include.NON_NULL)
@Data
public class SecurityRole {

	private String service;
	private String destination;
	private Collection<String> roles;
}

/*
 * Answers one lookup at /api/security: given a username and a service in the path, it returns
 * whatever SecurityService.securityRoles yields for that pair, with status 200. Unlike the role
 * endpoints, this handler carries no @AuditEvent.
 */
package com.qualadex.onesait.segittur.rest;

import com.qualadex.onesait.segittur.services.SecurityService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/security")
public class SecurityRestService {

	@Autowired
	private SecurityService securityService;

	@Operation(summary = "Retrieve user roles by service", description = "Get the roles associated with a user for a specific service.")
	@ApiResponses(value = { @ApiResponse(responseCode = "200", description = "Successful retrieval of roles"),
																			@ApiResponse(responseCode = "404", description = "User or service not found") })
	@GetMapping(value = "user/{username}/service/{service}")
	public ResponseEntity<?> rolesByUserAndService(@Parameter(description = "The username of the user whose roles are being retrieved", required = true) @PathVariable(value = "username") String username,
																									@Parameter(description = "The service for which the roles are being retrieved", required = true) @PathVariable(value = "service") String service) {
		// The wildcard return type lets any object the service produces be serialized as the body;
		// the documented 404 can only come from an exception raised inside securityRoles.
		return ResponseEntity.ok(securityService.securityRoles(username, service));
	}
}

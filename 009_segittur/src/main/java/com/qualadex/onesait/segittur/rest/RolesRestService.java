/*
 * Exposes role data over HTTP under /api/roles, with each handler making one call to the injected
 * RoleService and wrapping the result in a ResponseEntity. Read endpoints return role lists by
 * category (all, service, one service, company, other, destination-applied) or a RolesDestination
 * for one destination. Write endpoints create, update and delete a role keyed by the name in the
 * path. Every handler carries @AuditEvent, so each request passes through the audit layer before
 * reaching the service, and the controller keeps no state beyond the injected service.
 */
package com.qualadex.onesait.segittur.rest;

import com.qualadex.onesait.audit.dto.AuditEvent;
import com.qualadex.onesait.segittur.dto.Role;
import com.qualadex.onesait.segittur.dto.RolesDestination;
import com.qualadex.onesait.segittur.services.RoleService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The class-level mapping prefixes every relative path below, so "service" resolves to
 * /api/roles/service.
 */
@RestController
@RequestMapping(value = "/api/roles")
public class RolesRestService {

	/**
	 * Field injection; all behaviour depends on the RoleService bean Spring supplies here.
	 */
	@Autowired
	private RoleService roleService;

	@AuditEvent
	@Operation(summary = "Retrieve all roles", description = "Get a list of all roles.")
	@ApiResponses(value = @ApiResponse(responseCode = "200", description = "Successful retrieval of roles"))
	@GetMapping
	public ResponseEntity<List<Role>> roles() {
		// Any list the service returns is sent with status 200; an empty list gives 200 with an
		// empty JSON array, not 204.
		return ResponseEntity.ok(roleService.getRoles());
	}

	@AuditEvent
	@Operation(summary = "Retrieve service roles", description = "Get a list of roles associated with services (PID).")
	@ApiResponses(value = @ApiResponse(responseCode = "200", description = "Successful retrieval of service roles"))
	@GetMapping(value = "service")
	public ResponseEntity<List<Role>> serviceRoles() {
		// Overloaded by the next method; the two share a name and are told apart only by their
		// paths.
		return ResponseEntity.ok(roleService.getPidRoles());
	}

	@AuditEvent
	@Operation(summary = "Retrieve roles for a specific service", description = "Get a list of roles associated with a specific service by its identifier.")
	@ApiResponses(value = { @ApiResponse(responseCode = "200", description = "Successful retrieval of roles for the service"),
			@ApiResponse(responseCode = "404", description = "Service not found")})
	@GetMapping(value = "service/{serviceIdentifier}")
	public ResponseEntity<List<Role>> serviceRoles(
			@Parameter(description = "The unique identifier of the service", required = true) @PathVariable(value = "serviceIdentifier") String serviceIdentifier) {
		// The documented 404 can only come from RoleService throwing for an unknown identifier;
		// this handler answers 200 whenever the call returns.
		return ResponseEntity.ok(roleService.getRoles(serviceIdentifier));	
	}

	@AuditEvent
	@Operation(summary = "Retrieve service roles", description = "Get a list of roles associated with Company.")
	@ApiResponses(value = @ApiResponse(responseCode = "200", description = "Successful retrieval of service roles"))
	@GetMapping(value = "company")
	public ResponseEntity<List<Role>> companyRoles() {
		return ResponseEntity.ok(roleService.getCompanyRoles());
	}

	@AuditEvent
	@Operation(summary = "Retrieve service roles", description = "Get a list of other roles.")
	@ApiResponses(value = @ApiResponse(responseCode = "200", description = "Successful retrieval of other roles"))
	@GetMapping(value = "other")
	public ResponseEntity<List<Role>> otherRoles() {
		return ResponseEntity.ok(roleService.getOtherRoles());
	}

	@AuditEvent
	@Operation(summary = "Retrieve roles applied to destinations", description = "Get a list of roles applied to destinations.")
	@ApiResponses(value = @ApiResponse(responseCode = "200", description = "Successful retrieval of destination-applied roles"))
	@GetMapping(value = "destination")
	public ResponseEntity<List<Role>> destinationAppliedRoles() {
		// Returns a flat list, whereas the destination/{destinationIdentifier} endpoint below
		// returns a structured RolesDestination.
		return ResponseEntity.ok(roleService.getDestinationAppliedRoles());
	}

	@AuditEvent
	@Operation(summary = "Retrieve roles applied to destination", description = "Get a RolesDestination object containing the destination's services, roles, and, if applicable, its inherited child destinations.")
	@ApiResponses(value = @ApiResponse(responseCode = "200", description = "Successful retrieval of destination-applied roles"))
	@GetMapping(value = "destination/{destinationIdentifier}")
	public ResponseEntity<RolesDestination> getDestinationRoles(
		@PathVariable(value = "destinationIdentifier") String destinationIdentifier
	) {
		// The identifier is passed on unchecked; a null result from the service would be sent as
		// 200 with an empty body.
		RolesDestination rolesDestination = roleService.getRolesDestinationByDestinationIdentifier(destinationIdentifier);
		
		return ResponseEntity.ok(rolesDestination);
	}

	/**
	 * The swagger RequestBody on the parameter only documents the body, while Spring's RequestBody
	 * binds the JSON to Role.
	 */
	@AuditEvent
	@Operation(summary = "Create a new role", description = "Add a new role by providing its details.")
	@ApiResponses(value = { @ApiResponse(responseCode = "201", description = "Role successfully created"),
			@ApiResponse(responseCode = "404", description = "Invalid input parameters"),
			@ApiResponse(responseCode = "500", description = "Internal server error") })
	@PostMapping
	public ResponseEntity<Void> createRole(@RequestBody(description = "Fields of the role to be created", required = true, content = @Content(mediaType = "application/json", schema = @Schema(implementation = Role.class))) @org.springframework.web.bind.annotation.RequestBody Role role) {
		roleService.create(role);
		// 201 with no body and no Location header, so the client must already know the role it
		// sent.
		return ResponseEntity.status(HttpStatus.CREATED).build();
	}


	@AuditEvent
	@Operation(summary = "Update an existing role", description = "Update the details of a role by its unique identifier.")
	@ApiResponses(value = { @ApiResponse(responseCode = "200", description = "Role successfully updated"),
																			@ApiResponse(responseCode = "404", description = "Role not found") })
	@PutMapping(value = "{roleName}")
	public ResponseEntity<Role> updateRole(@RequestBody(description = "Updated fields of the role", required = true, content = @Content(mediaType = "application/json", schema = @Schema(implementation = Role.class))) @org.springframework.web.bind.annotation.RequestBody Role role,
																						@Parameter(description = "The unique identifier of the role to be updated", required = true) @PathVariable(value = "roleName") String roleName) {
		// The path name selects the role and the body carries the new fields; any check that the
		// two agree is left to RoleService.
		roleService.update(role, roleName);
		// Responds with the same Role object handed to update, so in-place changes made by the
		// service appear, but nothing is read back from storage.
		return ResponseEntity.status(HttpStatus.OK).body(role);
	}

	@AuditEvent
	@Operation(summary = "Delete a role", description = "Remove a role by its unique identifier.")
	@ApiResponses(value = { @ApiResponse(responseCode = "200", description = "Role successfully deleted"),
																			@ApiResponse(responseCode = "404", description = "Role not found") })
	@DeleteMapping(value = "{roleName}")
	public ResponseEntity<Role> deleteRole(@Parameter(description = "The unique identifier of the role to be deleted", required = true) @PathVariable(value = "roleName") String roleName) {
		roleService.delete(roleName);
		// Status 200 with an empty body, even though the declared type is ResponseEntity<Role>.
		return ResponseEntity.status(HttpStatus.OK).build();

	}


}

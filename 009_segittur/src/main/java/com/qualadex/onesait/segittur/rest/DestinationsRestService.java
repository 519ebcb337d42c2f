/*
 * Exposes the destination REST API under /api/destinations. It covers filtered listing, reading
 * one destination with optional relations, create, update, delete, publish state, linking
 * services, and grouping child destinations under a parent. Each handler only binds path
 * variables, query parameters and JSON bodies, delegates to the shared DestinationService bean,
 * and wraps the outcome in a ResponseEntity with a fixed success status. No handler catches
 * exceptions: whatever the service throws reaches RestExceptionHandler, which keeps a
 * RestException's status and turns anything else into 500. Each handler carries @AuditEvent, while
 * the springdoc annotations only shape the generated OpenAPI description.
 */
package com.qualadex.onesait.segittur.rest;

import com.qualadex.onesait.audit.dto.AuditEvent;
import com.qualadex.onesait.segittur.dto.AdvancedUserFilterDTO;
import com.qualadex.onesait.segittur.dto.Destination;
import com.qualadex.onesait.segittur.dto.DestinationsWrapper;
import com.qualadex.onesait.segittur.dto.UsersWrapper;
import com.qualadex.onesait.segittur.services.DestinationService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springdoc.core.annotations.ParameterObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/destinations")
public class DestinationsRestService {

	/**
	 * Used only by the users endpoint, to log which destination was requested.
	 */
	private static final Logger log = LoggerFactory.getLogger(DestinationsRestService.class);

	/**
	 * Field-injected service holding the business logic; the controller keeps no mutable state of
	 * its own, so one instance serves concurrent requests.
	 */
	@Autowired
	private DestinationService destinationService;

	@AuditEvent
	@Operation(summary = "Get a paginated list of destinations with additional filters")
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "Successfully retrieved destinations", content = @Content(mediaType = MediaType.APPLICATION_JSON_VALUE, schema = @Schema(implementation = DestinationsWrapper.class))),
			@ApiResponse(responseCode = "400", description = "Invalid request"),
			@ApiResponse(responseCode = "500", description = "Internal server error") })
	@RequestBody(description = "JSON object containing filters for retrieving destinations. Dates must be in the format yyyy-MM-dd'T'HH:mm:ss.\n"
			+ "Explanation of fields:\n" + "- \"groupingType\": // \"grouped\" , \"aggregator\" , \"unrelated\",\n"
			+ "- \"state\": // \"PUBLICADO\" , \"NO_PUBLICADO\"\n", required = false, content = @Content(mediaType = MediaType.APPLICATION_JSON_VALUE, 
    			schema = @Schema(example = "       {\n" + 
    					"         \"nameLike\": \"Madrid\",\n" + 
    					"         \"typeDestination\": \"Provincia\",\n" + 
    					"         \"groupingType\": \"grouped\",\n" + 
    					"         \"supraregional\": true,\n" + 
    					"         \"autonomousCommunity\":\"Comunidad de Madrid\",\n" + 
    					"         \"provinces\": [\"Madrid\", \"Sevilla\"],\n" + 
    					"         \"serviceIdentifiers\": [\"S1\", \"S5\"],\n" + 
    					"         \"hasServices\": true,\n" + 
    					"         \"isSelfManagement\": false,\n" + 
    					"         \"dtiNetwork\": true,\n" + 
    					"         \"formState\": \"INCOMPLETO\",\n" + 
    					"         \"state\": \"PUBLICADO\",\n" + 
    					"         \"includeServices\": true,\n" + 
    					"         \"createdAtFrom\": \"2024-01-01T00:00:00\",\n" + 
    					"         \"createdAtTo\": \"2025-01-01T00:00:00\",\n" + 
    					"         \"updatedAtFrom\": \"2024-06-01T00:00:00\",\n" + 
    					"         \"updatedAtTo\": \"2025-06-01T00:00:00\"\n" + 
    					"       }\n")))
	@PostMapping("/list")
	public ResponseEntity<DestinationsWrapper> getDestinations(@org.springframework.web.bind.annotation.RequestBody(required = false) Map<String, Object> filterRequest,
			@ParameterObject Pageable pageable) {

		// With required = false, a request without a body arrives as null. Swapping in the
		// immutable empty map lets the service treat that as no filters, but the service must not
		// write to it, as put would throw UnsupportedOperationException.
		if (filterRequest == null) {
			filterRequest = Collections.emptyMap();
		} 

		// Spring Data builds pageable from the page, size and sort query parameters, falling back
		// to its defaults when they are absent. It is forwarded unchanged with the filter map.
		DestinationsWrapper destinations = destinationService.getFilteredDestinations(filterRequest, pageable);
		return ResponseEntity.ok(destinations);
	}

	/**
	 * The body here binds to the AdvancedUserFilterDTO class rather than to a free-form map, so
	 * its fields are those declared by that DTO.
	 */
	@AuditEvent
	@Operation(summary = "Get users by destination with its children (Advanced filter)", description = "Returns all users associated with the given destination and all its child destinations, applying optional filters by roleName, destinationIdentifier and service identifier.")
	@ApiResponses(value = { @ApiResponse(responseCode = "200", description = "Successfully retrieved users") })
	@PostMapping("/{destinationIdentifier}/users")
	public ResponseEntity<UsersWrapper> getUsersByDestinationAndChildren(
			@PathVariable("destinationIdentifier") String destinationIdentifier,
			@org.springframework.web.bind.annotation.RequestBody(required = false) AdvancedUserFilterDTO filter,
			@Parameter(description = "Sorting options: nameAsc (default) for ascending order, nameDesc for descending order", 
	        schema = @Schema(allowableValues = { "nameAsc", "nameDesc" })) 
	        @RequestParam(value = "sortBy", required = false, defaultValue = "nameAsc") String sortBy,
			@ParameterObject Pageable pageable) {

		// The path variable passes through the service's sanitizeForLog before it is logged, while
		// the unmodified identifier is what the service call below receives.
		log.info("Fetching users for destination {} and its children",
				destinationService.sanitizeForLog(destinationIdentifier));

		// Unlike /list, a missing body is not replaced here, so filter can reach the service as
		// null. sortBy defaults to nameAsc, but allowableValues only documents the choices, so any
		// other string is passed through as given.
		UsersWrapper usersWrapper = destinationService.getUsersByDestinationAndChildren(destinationIdentifier, filter,
				 sortBy, pageable);
		return ResponseEntity.ok(usersWrapper);
	} 

	@AuditEvent
	@Operation(summary = "Create a new destination", description = "Create a new destination by providing its details.")
	@ApiResponses({ @ApiResponse(responseCode = "201", description = "Destination successfully created"),
			@ApiResponse(responseCode = "400", description = "Invalid input parameters", content = @Content), })
	@PostMapping
	public ResponseEntity<Void> createDestination(@org.springframework.web.bind.annotation.RequestBody @io.swagger.v3.oas.annotations.parameters.RequestBody(
			description = "Destination details", required = true, content = @Content(mediaType = MediaType.APPLICATION_JSON_VALUE, 
    			schema = @Schema(implementation = Destination.class))) Destination destination) {

		// No checks run in the controller; if the service throws, RestExceptionHandler replaces
		// this 201 response, otherwise the client gets 201 with an empty body and no Location
		// header.
		destinationService.create(destination);

		return ResponseEntity.status(HttpStatus.CREATED).build();
	}

	@AuditEvent
	@Operation(summary = "Update an existing destination", description = "Update an existing destination by providing its new details.")
	@ApiResponses({ @ApiResponse(responseCode = "200", description = "Destination successfully updated"),
					@ApiResponse(responseCode = "404", description = "Destination not found", content = @Content),
					@ApiResponse(responseCode = "400", description = "Invalid input parameters", content = @Content) })
	@PutMapping
	public ResponseEntity<Void> updateDestination(@org.springframework.web.bind.annotation.RequestBody
			@io.swagger.v3.oas.annotations.parameters.RequestBody(
			description = "Updated destination details", required = true, content = @Content(mediaType = MediaType.APPLICATION_JSON_VALUE, 
					schema = @Schema(implementation = Destination.class))) Destination destinationUpdate) {

		// The PUT path carries no identifier, so the destination to change must be identified from
		// the body itself; on return the client gets 200 with no body.
		destinationService.update(destinationUpdate);

		return ResponseEntity.ok().build();
	}
	
	@AuditEvent
	@Operation(summary = "Update the state of a destination", description = "Change the state of a destination to PUBLICADO or NO_PUBLICADO.")
	@ApiResponses({ @ApiResponse(responseCode = "200", description = "Destination state successfully updated"),
					@ApiResponse(responseCode = "404", description = "Destination not found"),
					@ApiResponse(responseCode = "400", description = "Invalid input parameters") })
	@PutMapping("/{destinationIdentifier}/state")
	public ResponseEntity<Void> updateDestinationState(
			@Parameter(description = "The unique identifier of the destination", required = true)
			@PathVariable("destinationIdentifier") String destinationIdentifier,
			@Parameter(description = "The new state for the destination", required = true, 
			schema = @Schema(implementation = Destination.State.class)) 
			@RequestParam(name = "state") Destination.State state) {

		// Spring converts the state query parameter to Destination.State by constant name, so a
		// value that is not one of its constants fails binding and this method is never entered.
		destinationService.updateDestinationState(destinationIdentifier, state);

		return ResponseEntity.ok().build();
	} 

	/**
	 * The mapping lacks a leading slash, which Spring adds, so the route is
	 * /api/destinations/{destinationIdentifier}/services. The body is bound as a raw map and is
	 * not inspected here; the serviceIdentifiers and parentDestinationIdentifier keys shown in the
	 * example are read by the service.
	 */
	@AuditEvent
	@Operation(summary = "Associate multiple services with a destination", 
    	description = "Create associations between a destination and multiple services using their identifiers. " +
                     "An optional parent destination identifier can be provided in the request body.")
    @ApiResponses({
        @ApiResponse(responseCode = "201", description = "Services successfully associated"),
        @ApiResponse(responseCode = "400", description = "Invalid input or service already associated"),
        @ApiResponse(responseCode = "404", description = "Destination or service not found", content = @Content)
    })
	@io.swagger.v3.oas.annotations.parameters.RequestBody(description = "JSON object containing service identifiers and an optional parent destination identifier.", required = true,
			content = @Content(mediaType = MediaType.APPLICATION_JSON_VALUE, schema = @Schema(example = 
            "    {\n" +
            "      \"serviceIdentifiers\": [\"S1\", \"S2\", \"S3\"],\n" +
            "      \"parentDestinationIdentifier\": \"DAD_DEST\"\n" +
            "    }\n"))) 
	@PostMapping("{destinationIdentifier}/services")
	public ResponseEntity<Void> createDestinationServices(
			@Parameter(description = "The unique identifier of the destination", required = true)
			@PathVariable("destinationIdentifier") String destinationIdentifier,
			@org.springframework.web.bind.annotation.RequestBody Map<String, Object> requestBody) {

		// Llama al servicio para crear los servicios asociados al destino
		destinationService.createDestinationService(destinationIdentifier, requestBody);

		// Retorna la respuesta con el código de estado
		return ResponseEntity.status(HttpStatus.CREATED).build();
	}

	/**
	 * Uses the same leading-slash route style as the association endpoint. Both identifiers come
	 * from the path, no body is read, and success is answered with 200.
	 */
	@AuditEvent
	@Operation(summary = "Remove a service from a destination", 
    	description = "Delete the association of a service with a specific destination.")
    @ApiResponses({
        @ApiResponse(responseCode = "200", description = "Service successfully disassociated"),
        @ApiResponse(responseCode = "404", description = "Destination or service not found", content = @Content)
    })
	@DeleteMapping("{destinationIdentifier}/services/{serviceIdentifier}")
	public ResponseEntity<Void> deleteDestinationService(
	    @PathVariable("destinationIdentifier") String destinationIdentifier,
	    @PathVariable("serviceIdentifier") String serviceIdentifier) {

		// Llama al servicio para eliminar el servicio asociado
		destinationService.deleteDestinationService(destinationIdentifier, serviceIdentifier);

		// Retorna la respuesta con el código de estado
		return ResponseEntity.status(HttpStatus.OK).build();
	}

	/**
	 * All three include flags default to false, so a bare GET returns the destination without
	 * services, children or parents; each one is switched on by a query parameter such as
	 * ?includeServices=true.
	 */
	@AuditEvent
	@Operation(summary = "Get a destination by ID", description = "Retrieve the details of a specific destination by its ID, with optional relations.")
	@ApiResponses({
	    @ApiResponse(responseCode = "200", description = "Successful retrieval of destination", 
	                 content = @Content(mediaType = MediaType.APPLICATION_JSON_VALUE, 
	                 schema = @Schema(implementation = Destination.class))),
	    @ApiResponse(responseCode = "404", description = "Destination not found"),
	    @ApiResponse(responseCode = "500", description = "Internal server error")
	})
	@GetMapping("/{destinationIdentifier}")
	public ResponseEntity<Destination> getDestinationById(
	    @Parameter(description = "The unique identifier of the destination", required = true)
	    @PathVariable("destinationIdentifier") String destinationIdentifier,
	    @Parameter(description = "Include associated services", required = false)
	    @RequestParam(name = "includeServices", defaultValue = "false") boolean includeServices,
	    @Parameter(description = "Include associated child destinations", required = false)
	    @RequestParam(name = "includeChildren", defaultValue = "false") boolean includeChildren,
	    @Parameter(description = "Include associated parent destinations", required = false)
	    @RequestParam(name = "includeParents", defaultValue = "false") boolean includeParents) {

		// Whatever the service returns is sent with 200. A not-found case becomes 404 only if the
		// service throws a RestException carrying that status; any other exception reaches the
		// advice as 500.
		Destination destination = destinationService.getDestinationDetails(destinationIdentifier, includeServices, includeChildren, includeParents);

		return ResponseEntity.ok(destination);
	} 

	/**
	 * The query parameter binds to the DTO's LimitedState enum, so only its constant names are
	 * accepted, and it is then mapped to the model's State enum before the service call.
	 */
	@AuditEvent
	@Operation(summary = "Update the state of a service in a destination", description = "Change the state of a service in a destination (ACTIVE, INACTIVE, DELETED).")
	@PutMapping("/{destinationIdentifier}/service/{serviceIdentifier}/status")
	public ResponseEntity<Void> updateServiceStatus(
			@PathVariable("destinationIdentifier") String destinationIdentifier,
			@PathVariable("serviceIdentifier") String serviceIdentifier,
			@Parameter(description = "State of the service", required = true, 
			schema = @Schema(implementation = com.qualadex.onesait.segittur.dto.DestinationService.LimitedState.class)) 
			@RequestParam(name = "state") com.qualadex.onesait.segittur.dto.DestinationService.LimitedState state) {
		
		// Convert from DTO LimitedState to model State
		com.qualadex.onesait.segittur.model.DestinationService.State convertedState = 
				com.qualadex.onesait.segittur.model.DestinationService.State.valueOf(state.name());
		
		// Llama al servicio para actualizar el estado del servicio de manera parcial
		destinationService.updateServiceStatus(destinationIdentifier, serviceIdentifier, convertedState);

		// Retorna la respuesta con el código de estado
		return ResponseEntity.ok().build();
	}
	  
    /**
     * Both the parent identifier in the path and a JSON array of child identifiers in the body are
     * required; Spring rejects a request without a body before this method runs.
     */
    @AuditEvent
	@Operation(summary = "Create a destination group",
	    	description = "Creates a grouping of destinations under a parent destination.")
	@ApiResponses({
	    	@ApiResponse(responseCode = "200", description = "Group successfully created"),
	    	@ApiResponse(responseCode = "400", description = "Invalid input"),
	    	@ApiResponse(responseCode = "404", description = "Parent or child destination not found")
	})
	@PostMapping("/{parentDestinationIdentifier}/group")
	public ResponseEntity<Void> createDestinationGroup(
			@Parameter(description = "The unique identifier of the parent destination", required = true)
			@PathVariable("parentDestinationIdentifier") String parentDestinationIdentifier,
			@RequestBody(description = "List of child destination identifiers", 
			required = true,
			content = @Content(
			mediaType = MediaType.APPLICATION_JSON_VALUE,
			examples = @ExampleObject(name = "Example", value = "[\"CHILD_DEST_1\", \"CHILD_DEST_2\"]")))
			@org.springframework.web.bind.annotation.RequestBody List<String> childDestinationIdentifiers) {

		// Llama al servicio para crear la asociación
		destinationService.createDestinationGroup(parentDestinationIdentifier, childDestinationIdentifiers);
	
		// Success is answered with 200, not the 201 that createDestination and
		// createDestinationServices return.
		return ResponseEntity.ok().build();
	}  



	/**
	 * Takes the same inputs on the same path as the POST group route but calls
	 * createOrUpdateDestinationGroup, so how an existing group is treated is decided by the
	 * service.
	 */
	@AuditEvent
	@Operation(summary = "Create or update destination group",
	    description = "Creates or update grouping of destinations under a parent destination.")
	@ApiResponses({
	    @ApiResponse(responseCode = "200", description = "Group successfully created"),
	    @ApiResponse(responseCode = "400", description = "Invalid input"),
	    @ApiResponse(responseCode = "404", description = "Parent or child destination not found")
	})
	@PutMapping("/{parentDestinationIdentifier}/group")
	public ResponseEntity<Void> createorUpdateDestinationGroup(
	    @Parameter(description = "The unique identifier of the parent destination", required = true)
	    @PathVariable("parentDestinationIdentifier") String parentDestinationIdentifier,
	    @RequestBody(description = "List of child destination identifiers",  
	     required = true,
	     content = @Content(
	         mediaType = MediaType.APPLICATION_JSON_VALUE, 
	         examples = @ExampleObject(name = "Example", value = "[\"CHILD_DEST_1\", \"CHILD_DEST_2\"]")))
	    @org.springframework.web.bind.annotation.RequestBody List<String> childDestinationIdentifiers) {

	  // Llama al servicio para crear la asociación
	  destinationService.createOrUpdateDestinationGroup(parentDestinationIdentifier, childDestinationIdentifiers);

	  return ResponseEntity.ok().build();
	}
    /**
     * DELETE with a required JSON array body. The path names only the parent, so the client must
     * send the child identifiers to unlink in the body.
     */
    @AuditEvent
    @Operation(summary = "Delete destination group", 
    description = "Deletes a group of child destinations linked to a parent destination.")
	@ApiResponses({
	    @ApiResponse(responseCode = "200", description = "Relations successfully deleted"),
	    @ApiResponse(responseCode = "400", description = "Invalid input parameters"),
	    @ApiResponse(responseCode = "404", description = "Parent destination or child destinations not found")
	})
	@DeleteMapping("/{parentDestinationIdentifier}/group")
	public ResponseEntity<Void> deleteDestinationGroup(
			@Parameter(description = "The unique identifier of the parent destination", required = true)
    		@PathVariable("parentDestinationIdentifier") String parentDestinationIdentifier, 
    		@RequestBody(description = "List of child destination identifiers",  
    		required = true,
    		content = @Content(
      				mediaType = MediaType.APPLICATION_JSON_VALUE, 
      				examples = @ExampleObject(name = "Example", value = "[\"CHILD_DEST_1\", \"CHILD_DEST_2\"]")))
    		@org.springframework.web.bind.annotation.RequestBody List<String> childDestinationIdentifiers){
		// Passes the parent and the listed children straight to the service and answers 200 with
		// no body once the call returns without throwing.
		destinationService.deleteDestinationGroup(parentDestinationIdentifier, childDestinationIdentifiers);
		return ResponseEntity.ok().build();
	}

	@AuditEvent
	@Operation(summary = "Delete destination by identificador_destino",
	    	description = "Deletes destination by identificador_destino.")
	@ApiResponses({
	    	@ApiResponse(responseCode = "200", description = "Relations successfully deleted"),
	    	@ApiResponse(responseCode = "400", description = "Invalid input parameters"),
	    	@ApiResponse(responseCode = "404", description = "Parent destination or child destinations not found")
	})
	@DeleteMapping("/{destinationIdentifier}")
	public ResponseEntity<Void> deleteDestination(
			@Parameter(description = "The unique identifier of the parent destination", required = true)
    		@PathVariable("destinationIdentifier") String destinationIdentifier){
		// Takes only the path identifier and reads no body; the service is handed that identifier
		// alone.
		destinationService.deleteDestinationByIdentifier(destinationIdentifier);
		return ResponseEntity.ok().build();
	}

	@AuditEvent
	@Operation(summary = "Get a paginated list of destinations BY identifierIds with additional filters")
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "Successfully retrieved destinations", content = @Content(mediaType = MediaType.APPLICATION_JSON_VALUE, schema = @Schema(implementation = DestinationsWrapper.class))),
			@ApiResponse(responseCode = "400", description = "Invalid request"),
			@ApiResponse(responseCode = "500", description = "Internal server error") })
	@RequestBody(required = false, content = @Content(mediaType = MediaType.APPLICATION_JSON_VALUE, 
    			schema = @Schema(example = "       {\n" + 
						"   \t  \"destinationIdentifiers\" : [\"MADRID\", \"BARCELONA\"],\n" + 
    					"         \"nameLike\": \"Madrid\",\n" + 
    					"         \"includeServices\": false\n" + 
    					"       }\n")))
	@PostMapping("/byListIds")
	public ResponseEntity<DestinationsWrapper> getDestinationByListId(@org.springframework.web.bind.annotation.RequestBody(required = false) Map<String, Object> filterRequest,
			@ParameterObject Pageable pageable) {

		// Same as /list: a request without a body gets the immutable empty map, so the service
		// never receives null and must not modify the map.
		if (filterRequest == null) {
			filterRequest = Collections.emptyMap();
		}

		// Delegates to getFilteredDestinationsByDestinationId, whose example body pairs a
		// destinationIdentifiers array with the usual filters. The same query-bound Pageable as
		// /list is forwarded.
		DestinationsWrapper destinations = destinationService.getFilteredDestinationsByDestinationId(filterRequest, pageable);
		return ResponseEntity.ok(destinations);
	}

}

/*
 * Exposes services under /api/services: fetch, create and delete one service by identifier, list
 * services filtered by service and destination identifiers, and page through the destinations of
 * one service. Each handler unpacks path, query and body input and hands it to the injected
 * ServicesService in a single call, then maps the result to a status code. Only the list endpoint
 * normalises its input and chooses between 200 and 204 itself. The other handlers answer with a
 * fixed status once the service call returns, and no state is kept beyond the injected service.
 */
package com.qualadex.onesait.segittur.rest;

import com.qualadex.onesait.segittur.dto.DestinationServiceWrapper;
import com.qualadex.onesait.segittur.dto.DestinationsWrapper;
import com.qualadex.onesait.segittur.dto.Service;
import com.qualadex.onesait.segittur.services.ServicesService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springdoc.core.annotations.ParameterObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/services")
public class ServicesRestService {

	/**
	 * The only collaborator; all lookups, writes and filtering happen inside this bean.
	 */
	@Autowired
	private ServicesService servicesService;

	@Operation(summary = "Retrieve a service by identifier", description = "Get the details of a specific service by its unique identifier.")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "Successful retrieval of service", content = @Content(mediaType = "application/json", schema = @Schema(implementation = Service.class))),
			@ApiResponse(responseCode = "404", description = "Service not found", content = @Content) })
	@GetMapping(value = "{serviceIdentifier}")
	public ResponseEntity<Service> service(@Parameter(description = "The unique identifier of the service", required = true) @PathVariable(value = "serviceIdentifier") String serviceIdentifier) {
		// 200 with the service's result; the documented 404 relies on the service throwing when
		// the identifier is unknown.
		return ResponseEntity.ok(servicesService.service(serviceIdentifier));
	}

	@Operation(summary = "Create a new service", description = "Add a new service by providing its details.")
	@ApiResponses(value = { @ApiResponse(responseCode = "201", description = "Service successfully created"),
																			@ApiResponse(responseCode = "400", description = "Invalid input", content = @Content) })
	@PostMapping
	public ResponseEntity<Void> createService(@RequestBody(description = "Fields of the service to be created", required = true, content = @Content(mediaType = "application/json", schema = @Schema(implementation = Service.class))) @org.springframework.web.bind.annotation.RequestBody Service service) {
		servicesService.create(service);
		// 201 with no body; the created service is not echoed back.
		return ResponseEntity.status(HttpStatus.CREATED).build();
	}


	/**
	 * The leading slash in "/{serviceIdentifier}" makes no difference under the class prefix, so
	 * this matches the same path as the GET above.
	 */
	@Operation(summary = "Delete a service", description = "Remove a service by its unique identifier.")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "204", description = "Service successfully deleted"),
			@ApiResponse(responseCode = "404", description = "Service not found", content = @Content) })
	@DeleteMapping(value = "/{serviceIdentifier}")
	public ResponseEntity<Void> deleteService(@Parameter(description = "The unique identifier of the service to be deleted", required = true) @PathVariable(value = "serviceIdentifier") String serviceIdentifier) {
		servicesService.delete(serviceIdentifier);

		// 204 No Content on success, whereas role deletion answers 200.
		return ResponseEntity.status(HttpStatus.NO_CONTENT).build();
	}


	/**
	 * The method-level swagger RequestBody only documents the optional filter. Spring's
	 * RequestBody on the parameter binds it, and required = false lets a request with no body
	 * arrive with filterRequest null.
	 */
	@Operation(summary = "Retrieve filtered services", description = "Returns a list of services filtered by a list of service identifiers and destination identifiers. If no filters are provided, all services are returned.")
	@ApiResponses(value = { @ApiResponse(responseCode = "200", description = "Successfully retrieved the list of services"),
		@ApiResponse(responseCode = "204", description = "No services found for the provided filters"),
		@ApiResponse(responseCode = "400", description = "Invalid request") })
	@RequestBody(
		description = "JSON object containing service identifiers and destination identifiers for filtering. If both filters are empty, all services will be returned.",
		required = false,
		content = @Content(mediaType = "application/json", schema = @Schema(example = "{ \"serviceIdentifiers\": [\"S1\", \"S5\"], \"destinationIdentifiers\": [\"D1\", \"D3\"] }"
		))
	)
	@PostMapping("/list")
	public ResponseEntity<List<Service>> getFilteredServices(
		@org.springframework.web.bind.annotation.RequestBody(required = false) Map<String, List<String>> filterRequest,
		@RequestParam(name = "sortBy", required = false, defaultValue = "")
		@Parameter(description = "Sorting option", schema = @Schema(allowableValues = { "serviceId", "mostPopular", "leastPopular" }))
		String sortBy
	) {

		// A missing body or an absent key both become an empty list. A key sent as JSON null is
		// still a present mapping, so getOrDefault passes that null on.
		List<String> serviceIdentifiers = (filterRequest != null)
				? filterRequest.getOrDefault("serviceIdentifiers", Collections.emptyList())
				: Collections.emptyList();

		List<String> destinationIdentifiers = (filterRequest != null)
				? filterRequest.getOrDefault("destinationIdentifiers", Collections.emptyList())
				: Collections.emptyList();

		// sortBy is "" when the query parameter is omitted; allowableValues only shapes the
		// generated docs, and any string is forwarded as given.
		List<Service> services = servicesService.getFilteredServices(serviceIdentifiers, destinationIdentifiers, sortBy);

		// Example: filters {"serviceIdentifiers":["S1"]} matching nothing give an empty list and
		// 204 with no body, while one match gives 200 with a one-element array.
		return services.isEmpty() ? ResponseEntity.noContent().build()
				: ResponseEntity.ok(services);
	}


	/**
	 * The path variable picks the service, and the optional body arrives as a loose
	 * Map<String,Object> whose keys and value types are interpreted only by the service.
	 */
	@Operation(summary = "Get a paginated list of destinations with additional filters by serviceIdentifier")
	@ApiResponses(value = { @ApiResponse(responseCode = "200", description = "Successfully retrieved destinations", content = @Content(mediaType = "application/json", schema = @Schema(implementation = DestinationsWrapper.class))),
		@ApiResponse(responseCode = "400", description = "Invalid request"),
		@ApiResponse(responseCode = "500", description = "Internal server error")
	})
	@RequestBody(
		description = """
					JSON object containing filters for retrieving destinations. Dates must be in the format yyyy-MM-dd'T'HH:mm:ss.
					""",
		required = false,
		content = @Content(mediaType = "application/json", schema = @Schema(example = """
				       {
				         "nameLike": "Madrid",
				         "autonomousCommunity":"Comunidad de Madrid",
				         "provinces": ["Madrid", "Sevilla"],
				         "startContractDate": "2024-06-01T00:00:00",
				         "endContractDate": "2025-06-01T00:00:00"
				       }
				""")))
	@PostMapping(value = "/{serviceIdentifier}/destinations")
	public ResponseEntity<DestinationServiceWrapper> getDestinationService(
		@Parameter(required = true) @PathVariable(value="serviceIdentifier") String serviceIdentifier,
		@org.springframework.web.bind.annotation.RequestBody(required = false) Map<String, Object> filterRequest,
		@ParameterObject Pageable pageable) {

		// filterRequest is null when no body is sent and is passed on unchanged (the service reads
		// it as no filters); the date format in the docs is not checked here. Pageable is built
		// from the page, size and sort query parameters.
		DestinationServiceWrapper destinations = servicesService.getDestinationsByServiceIdentifier(filterRequest, serviceIdentifier, pageable);
		// Always 200 once the service returns, even for an empty page; unlike the list endpoint,
		// no 204 is chosen here.
		return ResponseEntity.ok(destinations);
	}

}

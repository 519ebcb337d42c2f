/*
 * Manages destinations and their ties to services, parent and child destinations and user roles,
 * reading and writing through the injected Spring Data repositories and returning DTOs or paged
 * wrappers. Linking a service saves an EN_CREACION row, then reads the per-service user task from
 * the control panel configuration and either starts the activation BPM process or, when no process
 * definition exists, sets the link to ACTIVO through updateServiceStatus. Moving a link to
 * EN_BORRADO follows the same path with the deactivation process, and without a definition it
 * falls back to deleteDestinationService. The shared RestClient is built once in setUpClient after
 * property injection, and every outgoing configuration request relies on its API key header.
 * Listing methods take 0-based page numbers and report 1-based ones.
 */
package com.qualadex.onesait.segittur.services.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.qualadex.onesait.segittur.converter.DestinationConverter;
import com.qualadex.onesait.segittur.converter.ServiceConverter;
import com.qualadex.onesait.segittur.dto.AdvancedUserFilterDTO;
import com.qualadex.onesait.segittur.dto.ConfCentralizerDTO;
import com.qualadex.onesait.segittur.dto.ConfYmlContentDTO;
import com.qualadex.onesait.segittur.dto.Destination;
import com.qualadex.onesait.segittur.dto.DestinationsWrapper;
import com.qualadex.onesait.segittur.dto.ServiceDTO;
import com.qualadex.onesait.segittur.dto.User;
import com.qualadex.onesait.segittur.dto.UserExtended;
import com.qualadex.onesait.segittur.dto.UserRoleAssociation;
import com.qualadex.onesait.segittur.dto.UserRoleAssociationExtended;
import com.qualadex.onesait.segittur.dto.UsersWrapper;
import com.qualadex.onesait.segittur.exception.RestException;
import com.qualadex.onesait.segittur.model.BaseEntity;
import com.qualadex.onesait.segittur.model.DestinationMultiDestination;
import com.qualadex.onesait.segittur.model.UserRoleDestinationService;
import com.qualadex.onesait.segittur.repositories.DestinationMultiDestinationRepository;
import com.qualadex.onesait.segittur.repositories.DestinationRepository;
import com.qualadex.onesait.segittur.repositories.DestinationServiceRepository;
import com.qualadex.onesait.segittur.repositories.ServiceRepository;
import com.qualadex.onesait.segittur.repositories.UserRoleDestinationServiceRepository;
import com.qualadex.onesait.segittur.security.BearerTokenContextHolder;
import com.qualadex.onesait.segittur.services.CamundaService;
import com.qualadex.onesait.segittur.services.DestinationService;

import jakarta.annotation.PostConstruct;
import jakarta.transaction.Transactional;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.camunda.community.rest.client.dto.ProcessDefinitionDto;
import org.camunda.community.rest.client.dto.VariableValueDto;
import org.camunda.community.rest.client.invoker.ApiException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestClient;

/**
 * Spring bean whose collaborators are all field-injected; request errors leave as RestException
 * carrying an HTTP status code, such as 400 for bad input and 404 for unknown identifiers.
 */
@Service
public class DestinationServiceImpl implements DestinationService {

	/**
	 * Used for the BPM fallback warnings and the state-change messages in updateDestinationState;
	 * the delete path prints its counts with System.out instead.
	 */
	private static final Logger log = LoggerFactory.getLogger(DestinationServiceImpl.class);

	/**
	 * Resolves service identifiers to service entities, both when linking and when naming a
	 * process instance.
	 */
	@Autowired
	private ServiceRepository serviceRepository;

	/**
	 * Source of destination lookups by identifier and by name, of the descendant-identifier
	 * queries used for parent checks, and of the filtered ID and entity queries behind the
	 * listings.
	 */
	@Autowired
	private DestinationRepository destinationRepository;

	/**
	 * Holds destination-service link rows; its count queries act as existence tests before each
	 * insert, state change and delete.
	 */
	@Autowired
	private DestinationServiceRepository destinationServiceRepository;

	/**
	 * User-role rows scoped to a destination and optionally a service; they are deleted together
	 * with a link and get their destinationFather cleared when a destination becomes self-managed.
	 */
	@Autowired
	private UserRoleDestinationServiceRepository userRoleDestinationServiceRepository;

	/**
	 * Parent-child group rows written and removed by the three group methods.
	 */
	@Autowired
	private DestinationMultiDestinationRepository destinationMultiDestinationRepository;

	/**
	 * Looks up process definitions by key and tenant and starts process instances with variables.
	 */
	@Autowired
	private CamundaService camundaService;

	/**
	 * Base of the configuration endpoint, built as
	 * <controlpanel>/api/configurations/<confName>/type/<confType>/environment/<confEnv> in both
	 * places that fetch it.
	 */
	@Value("${onesaitplatform.controlpanel.url}")
	private String controlpanel;

	@Value("${onesaitplatform.configuration.name}")
	private String confName;

	@Value("${onesaitplatform.configuration.type}")
	private String confType;

	@Value("${onesaitplatform.configuration.environment}")
	private String confEnv;

	/**
	 * Read only in setUpClient, where it becomes a default header on every request made by client.
	 */
	@Value("${onesaitplatform.apikey}")
	private String apiKey;

	/**
	 * Process key looked up and started after each service link is saved in
	 * createDestinationService.
	 */
	@Value("${onesaitplatform.bpm.engine.activateServiceProcess}")
	private String activateServiceProcess;

	/**
	 * Process key looked up and started when updateServiceStatus moves a link to EN_BORRADO.
	 */
	@Value("${onesaitplatform.bpm.engine.desactivateServiceProcess}")
	private String desactivateServiceProcess;

	/**
	 * Passed to the definition lookup as is and to the process start wrapped in
	 * Optional.ofNullable.
	 */
	@Value("${onesaitplatform.bpm.engine.tenantId}")
	private String tenantId;

	/**
	 * Forwarded unchanged to every started process as the cgpidUrl variable.
	 */
	@Value("${onesaitplatform.cgpid.url}")
	private String cgpidUrl;

	/**
	 * Joined with destinationMessage around an identifier, giving messages such as "Destination X
	 * does not exist".
	 */
	final String doesNotExist = " does not exist";

	final String destinationMessage = "Destination ";

	private static final String API_KEY_HEADER = "X-OP-APIKey";

	/**
	 * Stays null until setUpClient runs; every configuration fetch goes through this instance.
	 */
	private RestClient client;

	@PostConstruct
	public void setUpClient() {
		this.client = RestClient.builder().defaultHeader(API_KEY_HEADER, apiKey).build();
	}

	/**
	 * Looks a destination up by identifier and converts it; an unknown identifier gives 404
	 * instead of a null result.
	 */
	@Override
	public Destination destination(String destinationIdentifier) {

		com.qualadex.onesait.segittur.model.Destination d = destinationRepository
				.findByIdentifier(destinationIdentifier);
		if (d == null) {
			throw new RestException(destinationMessage + destinationIdentifier + doesNotExist, 404);
		}
		return DestinationConverter.INSTANCE.destinationToDestinationDto(d);
	}

	/**
	 * Converts the DTO, resolves the parent manager from the database and saves; the returned
	 * object is the argument itself, so nothing assigned during the save appears in it.
	 */
	@Override
	public Destination create(Destination destination) {

		// Crear el objeto Destination
		com.qualadex.onesait.segittur.model.Destination destinationToSave = DestinationConverter.INSTANCE
				.destinationToDestination(destination);

		// The parent is taken only for a destination that is not self-managed; if its identifier
		// matches no row, the lookup result null is stored as the parent without an error.
		if (!destination.isSelfManagement() && destination.getParentManager() != null) {
			// Buscar el parentManager en la base de datos
			destinationToSave.setParentManager(
					destinationRepository.findByIdentifier(destination.getParentManager().getIdentifier()));
		} else {
			// Drops the unsaved copy the converter made of a sent parent manager.
			destinationToSave.setParentManager(null);
		}

		// Guardar el destino
		destinationRepository.save(destinationToSave);

		// The caller gets back its own DTO, not the persisted entity.
		return destination;
	}

	/**
	 * Validates the body, the destination and the optional parent, then handles each service
	 * identifier in turn: no existing link, the service exists, the parent holds it, save an
	 * EN_CREACION link, and start activation. The method has no transaction of its own, so a
	 * failure on the third identifier leaves the first two links saved and their processes already
	 * started.
	 */
	@Override
	public void createDestinationService(String destinationIdentifier, Map<String, Object> requestBody) {

		// A null or empty body is rejected with 400 before any lookup.
		if (requestBody == null || requestBody.isEmpty()) {
			throw new RestException("Request body cannot be empty", 400);
		}

		List<String> serviceIdentifiers;
		// The unchecked cast only checks that the value is a List: a plain string such as "abc"
		// raises ClassCastException and the 400 below, while the element types are not checked at
		// this point.
		try {
			@SuppressWarnings("unchecked")
			List<String> castedList = (List<String>) requestBody.get("serviceIdentifiers");
			serviceIdentifiers = castedList;
		} catch (ClassCastException e) {
			throw new RestException("Invalid format for serviceIdentifiers, expected an array of strings", 400);
		}

		// A missing key yields null here and, like an empty array, ends in 400.
		if (serviceIdentifiers == null || serviceIdentifiers.isEmpty()) {
			throw new RestException("ServiceIdentifiers list cannot be empty", 400);
		}

		// Optional; when it is absent or empty, the links are saved with no father and no parent
		// checks run.
		String parentDestinationIdentifier = (String) requestBody.get("parentDestinationIdentifier");

		com.qualadex.onesait.segittur.model.Destination destination = destinationRepository
				.findByIdentifier(destinationIdentifier);
		if (destination == null) {
			throw new RestException(destinationMessage + destinationIdentifier + doesNotExist, 404);
		}

		// Buscar destino padre si se proporciona
		com.qualadex.onesait.segittur.model.Destination parentDestination = null;
		// An empty string is treated like an absent parent identifier.
		if (parentDestinationIdentifier != null && !parentDestinationIdentifier.isEmpty()) {
			parentDestination = destinationRepository.findByIdentifier(parentDestinationIdentifier);
			// An unknown parent gives 404 before any link is written.
			if (parentDestination == null) {
				throw new RestException(
						"Parent destination " + parentDestinationIdentifier + doesNotExist,
						404);
			}

			// Validar la relación padre-hijo
			boolean isChild = destinationRepository.findAllChildIdentifiers(parentDestinationIdentifier)
					.contains(destinationIdentifier);
			// The destination must appear among the identifiers returned by
			// findAllChildIdentifiers for the parent; otherwise the request fails with 400.
			if (!isChild) {
				throw new RestException(destinationMessage + destinationIdentifier
						+ " is not a child of parent " + parentDestinationIdentifier, 400);
			}
		}

		// Identifiers are handled strictly in list order, and each one is saved and started before
		// the next is checked. For ["S1","S1"] the first pass saves S1, the second pass sees a
		// count of 1 and throws 400, and the first link stays.
		for (String serviceIdentifier : serviceIdentifiers) {

			// Any existing link for the pair, whatever its state, blocks a second one.
			if (destinationServiceRepository.countByDestinationAndService(destinationIdentifier,
					serviceIdentifier) != 0) {
				throw new RestException(destinationMessage + destinationIdentifier + " already has service "
						+ serviceIdentifier + " activated", 400);
			}

			com.qualadex.onesait.segittur.model.Service service = serviceRepository
					.findByIdentifier(serviceIdentifier);
			// An unknown service fails with 404, after the links saved by earlier iterations.
			if (service == null) {
				throw new RestException("Service " + serviceIdentifier + doesNotExist, 404);
			}

			// With a parent, the parent must have its own link for the same service, counted in
			// any state.
			if (parentDestination != null) {
				// Verificar que el padre tenga el servicio
				boolean parentHasService = destinationServiceRepository.countByDestinationAndService(
						parentDestinationIdentifier, serviceIdentifier) > 0;
				// A parent without that service link gives 400 before anything is saved for this
				// identifier.
				if (!parentHasService) {
					throw new RestException("Parent destination "
							+ parentDestinationIdentifier + " does not have service " + serviceIdentifier + " linked",
							400);
				}
			}

			// New link in EN_CREACION with the current time as hiring date; the BPM process or the
			// direct-activation fallback moves it on later.
			com.qualadex.onesait.segittur.model.DestinationService ds = new com.qualadex.onesait.segittur.model.DestinationService();
			ds.setDestination(destination);
			ds.setService(service);
			// Estado inicial: en creación
			ds.setState(com.qualadex.onesait.segittur.model.DestinationService.State.EN_CREACION);
			ds.setHiringDate(new Date());
			// The father is recorded only when a validated parent was given, which ties the link
			// to the parent's own link for the same service.
			if (parentDestination != null) {
				ds.setDestinationFather(parentDestination); // linked to the father
			}
			destinationServiceRepository.save(ds);

			// Built and fetched again on every loop iteration, so a request with three services
			// makes three configuration calls.
			String url = String.format("%s/api/configurations/%s/type/%s/environment/%s", controlpanel, confName,
					confType, confEnv);

			// The API key header comes from the client's defaults; the body is mapped to
			// ConfCentralizerDTO, whose yml text carries the services list.
			ConfCentralizerDTO response = client.get().uri(url).accept(MediaType.ALL).retrieve()
					.body(ConfCentralizerDTO.class);

			// The yml field is parsed with a JSON ObjectMapper into a tree, and its "services"
			// node is then read as a list of ConfService.
			ObjectMapper mapper = new ObjectMapper();
			try {
				JsonNode ymlNode = mapper.readTree(response.getYml());

				List<ConfYmlContentDTO.ConfService> confServices = mapper
						.readerFor(new TypeReference<List<ConfYmlContentDTO.ConfService>>() {
						}).readValue(ymlNode.get("services"));

				// The first entry whose serviceIdentifier matches supplies the user task; later
				// entries for the same service are ignored.
				String userTask = null;
				for (ConfYmlContentDTO.ConfService confService : confServices) {
					if (service.getIdentifier().equals(confService.getServiceIdentifier())) {
						userTask = confService.getUserTask();
						break;
					}
				}

				// Used both when no entry matches and when the matching entry has no userTask.
				if (userTask == null) {
					userTask = "default"; // Fallback to default
				}

				// Every variable is sent with type "String"; the process receives these names as
				// the contract.
				Map<String, VariableValueDto> variables = new HashMap<>();
				variables.put("userTaskToUse", new VariableValueDto().value(userTask).type("String"));
				variables.put("serviceIdentifier",
						new VariableValueDto().value(serviceIdentifier).type("String"));
				variables.put("destinationIdentifier",
						new VariableValueDto().value(destinationIdentifier).type("String"));
				// Joins the destination name and the service code with a dash, so name "Coast" and
				// code "WIFI" give "Coast-WIFI".
				variables.put("processInstanceName", new VariableValueDto()
						.value(destination.getName() + "-" + service.getCode()).type("String"));
				variables.put("cgpidUrl", new VariableValueDto().value(cgpidUrl).type("String"));

				// The caller's bearer token is forwarded only for the default task; the comparison
				// ignores case, so "DEFAULT" in the configuration also counts.
				if (userTask.equalsIgnoreCase("default")) {
					variables.put("token", new VariableValueDto()
							.value("Bearer " + BearerTokenContextHolder.getToken()).type("String"));
				}

				// An empty or null definition list for the key and tenant means the engine cannot
				// run the process, so the code switches to direct activation.
				List<ProcessDefinitionDto> defs = camundaService
						.getProcessDefinitionsByKeyAndTenant(activateServiceProcess, tenantId);

				if (defs == null || defs.isEmpty()) {
					log.warn("BPM process '{}' does not exist. Activating service directly.",
							activateServiceProcess);
					// Activate service directly instead of initiating process
					updateServiceStatus(destinationIdentifier, serviceIdentifier,
							com.qualadex.onesait.segittur.model.DestinationService.State.ACTIVO);
				} else {
					// Starts the activation process; the link stays in EN_CREACION until something
					// calls updateServiceStatus.
					camundaService.startProcessInstanceWithVariable(activateServiceProcess, variables,
							Optional.ofNullable(tenantId));
				}

			} catch (ApiException e) {
				// The engine's status code is reused as the HTTP status of the RestException.
				throw new RestException(e.getMessage(), e.getCode());
			} catch (IOException e) {
				// Parse failures of the configuration text become 500.
				throw new RestException(e.getMessage(), 500);
			}
		}
	}

	/**
	 * Deletes one destination-service link together with the user-role rows for the same pair,
	 * inside one transaction; the role rows go first, so no role row is left for a pair whose link
	 * no longer exists.
	 */
	@Override
	@Transactional
	public void deleteDestinationService(String destinationIdentifier, String serviceIdentifier) {

		// An unknown destination is reported before the link check, so the two failures give
		// different 404 messages.
		if (destinationRepository.findByIdentifier(destinationIdentifier) == null) {
			throw new RestException("The destination entered " + destinationIdentifier + " does not exist ", 404);
		}

		// The pair must have at least one link row, or the request ends with 404.
		if (destinationServiceRepository.countByDestinationAndService(destinationIdentifier, serviceIdentifier) == 0) {
			throw new RestException("No matching DestinationService found for destination " + destinationIdentifier
					+ " and service " + serviceIdentifier, 404);
		}

		// The role-row count only picks which info line is printed; zero is a normal outcome.
		int deletedUserRoleAssociations = userRoleDestinationServiceRepository
				.deleteByDestinationIdentifierAndServiceIdentifier(destinationIdentifier, serviceIdentifier);
		if (deletedUserRoleAssociations > 0) {
			System.out.println("INFO: Deleted " + deletedUserRoleAssociations
					+ " user-role-service-destination associations.");
		} else {
			System.out.println("INFO: No user-role-service-destination associations found for deletion.");
		}

		int deletedRows = destinationServiceRepository.deleteByDestinationIdentifierAndServiceIdentifier(
				destinationIdentifier, serviceIdentifier);

		// The earlier count was nonzero, so removing zero rows here means the rows vanished in
		// between, and the request ends with 500.
		if (deletedRows > 0) {
			System.out.println("INFO: Deleted " + deletedRows + " destination-service associations.");
		} else {
			throw new RestException("Failed to delete the service association for destination "
					+ destinationIdentifier + " and service " + serviceIdentifier, 500);
		}
	}

	/**
	 * Sets the state and update time of a destination-service link. Only EN_BORRADO has further
	 * effects: the configuration is read again, and the deactivation process is started, or,
	 * without a definition, the link and its role rows are deleted at once.
	 * createDestinationService calls it with ACTIVO when no activation process exists.
	 */
	@Override
	public void updateServiceStatus(String destinationIdentifier, String serviceIdentifier,
			com.qualadex.onesait.segittur.model.DestinationService.State state) {

		// The link must exist before the update is attempted; missing pairs give 404.
		if (destinationServiceRepository.countByDestinationAndService(destinationIdentifier, serviceIdentifier) == 0) {
			throw new RestException("Service not found for the specified destination", 404);
		}

		int updated = destinationServiceRepository.updateServiceStatus(destinationIdentifier, serviceIdentifier, state,
				new Date());
		// Zero updated rows after a positive count gives 500.
		if (updated == 0) {
			throw new RestException("Failed to update service status", 500);
		}

		// Any state other than EN_BORRADO returns right after the update.
		if (state.equals(com.qualadex.onesait.segittur.model.DestinationService.State.EN_BORRADO)) {
			// Same configuration fetch and user-task lookup as in createDestinationService, here
			// matched on the serviceIdentifier argument.
			String url = String.format("%s/api/configurations/%s/type/%s/environment/%s", controlpanel, confName,
					confType, confEnv);

			ConfCentralizerDTO response = client.get().uri(url).accept(MediaType.ALL).retrieve()
					.body(ConfCentralizerDTO.class);

			ObjectMapper mapper = new ObjectMapper();
			try {
				JsonNode ymlNode = mapper.readTree(response.getYml());

				List<ConfYmlContentDTO.ConfService> confServices = mapper
						.readerFor(new TypeReference<List<ConfYmlContentDTO.ConfService>>() {
						}).readValue(ymlNode.get("services"));

				String userTask = null;
				for (ConfYmlContentDTO.ConfService confService : confServices) {
					if (serviceIdentifier.equals(confService.getServiceIdentifier())) {
						userTask = confService.getUserTask();
						break;
					}
				}

				if (userTask == null) {
					userTask = "default"; // Fallback to default
				}

				// The service and destination are looked up only to build processInstanceName; the
				// link check above does not look up these rows themselves.
				com.qualadex.onesait.segittur.model.Service service = serviceRepository
						.findByIdentifier(serviceIdentifier);
				com.qualadex.onesait.segittur.model.Destination destination = destinationRepository
						.findByIdentifier(destinationIdentifier);

				Map<String, VariableValueDto> variables = new HashMap<>();
				variables.put("userTaskToUse", new VariableValueDto().value(userTask).type("String"));
				variables.put("serviceIdentifier",
						new VariableValueDto().value(serviceIdentifier).type("String"));
				variables.put("destinationIdentifier",
						new VariableValueDto().value(destinationIdentifier).type("String"));
				variables.put("processInstanceName", new VariableValueDto()
						.value(destination.getName() + "-" + service.getCode()).type("String"));
				variables.put("cgpidUrl", new VariableValueDto().value(cgpidUrl).type("String"));

				if (userTask.equalsIgnoreCase("default")) {
					variables.put("token", new VariableValueDto()
							.value("Bearer " + BearerTokenContextHolder.getToken()).type("String"));
				}

				List<ProcessDefinitionDto> defs = camundaService
						.getProcessDefinitionsByKeyAndTenant(desactivateServiceProcess, tenantId);

				// With no deactivation definition, the link row that was just set to EN_BORRADO is
				// deleted outright, together with its user-role rows.
				if (defs == null || defs.isEmpty()) {
					log.warn("BPM process '{}' does not exist. Deleting service directly.",
							desactivateServiceProcess);
					deleteDestinationService(destinationIdentifier, serviceIdentifier);
				} else {
					camundaService.startProcessInstanceWithVariable(desactivateServiceProcess, variables,
							Optional.ofNullable(tenantId));
				}
			} catch (ApiException e) {
				throw new RestException(e.getMessage(), e.getCode());
			} catch (IOException e) {
				throw new RestException(e.getMessage(), 500);
			}
		}
	}

	/**
	 * Returns one User per user-role row on the requested page, without grouping: a user with two
	 * rows on the page appears twice, each with a single role. The incoming page number is 0-based
	 * and the reported one is 1-based.
	 */
	@Override
	public UsersWrapper getUsersByDestination(String destinationIdentifier, String usernameFilter, Pageable pageable) {
		try {
			// Get page and size from the pageable object
			int pageNumber = pageable.getPageNumber();
			// The requested sort is kept only when one was given; otherwise the query runs
			// unsorted.
			int pageSize = pageable.getPageSize();

			// Use the requested sort, or no sort if none was given
			Sort sort = pageable.getSort().isSorted() ? pageable.getSort() : Sort.unsorted();

			// Create a new PageRequest to ensure proper pagination
			Pageable actualPageable = PageRequest.of(pageNumber, pageSize, sort);

			// Fetch the users based on the destination and optional username filter with
			// the correct pageable object
			Page<UserRoleDestinationService> userRolesPage = userRoleDestinationServiceRepository
					.findFilteredUsers(usernameFilter, destinationIdentifier, actualPageable);

			// If no users are found, throw a RestException
			if (userRolesPage.isEmpty()) {
				// An empty page also covers a page number past the end, for example page 5 when
				// there are 3 pages, and gives 404.
				throw new RestException("No users found for destination with ID: " + destinationIdentifier, 404);
			}

			// Map the user data to the UserDto
			List<User> mappedUsers = userRolesPage.getContent().stream().map(urds -> {
				// Create and return the UserDto object
				User userDto = new User();
				// The username field is filled from the user's userId.
				userDto.setUsername(urds.getUser().getUserId());
				userDto.setEmail(urds.getUser().getEmail());
				userDto.setActive(urds.getUser().isActive());

				// The full name goes into name unchanged and lastName stays empty, unlike
				// getUsersByDestinationAndChildren, which splits on "/".
				userDto.setName(urds.getUser().getFullName());
				userDto.setLastName("");

				userDto.setExtraFields(urds.getUser().getExtraFields());
				userDto.setCreatedAt(urds.getUser().getCreatedAt());
				userDto.setUpdatedAt(urds.getUser().getUpdatedAt());

				List<UserRoleAssociation> roles = new ArrayList<>();
				UserRoleAssociation roleDto = new UserRoleAssociation();
				// The role entry's id is the id of the user-role row, not of the role.
				roleDto.setId(urds.getId());
				roleDto.setRoleName(urds.getRole().getName());
				roleDto.setDestinationIdentifier(destinationIdentifier);
				// A row without a service yields an empty services list instead of null.
				if (urds.getService() != null) {
					roleDto.setServices(Collections.singletonList(urds.getService().getCode()));
				} else {
					roleDto.setServices(new ArrayList<>()); // Empty array if no service is associated
				}
				roles.add(roleDto);

				userDto.setRoles(roles);

				return userDto;
			}).collect(Collectors.toList());

			UsersWrapper usersWrapper = new UsersWrapper();
			usersWrapper.setUsers(mappedUsers);
			usersWrapper.setTotal(userRolesPage.getTotalElements());
			// Converts to 1-based numbering: request page 0 reports page 1.
			usersWrapper.setPage(pageNumber + 1);
			usersWrapper.setTotalPages(userRolesPage.getTotalPages());
			// Reports the page size requested, not the number of users returned.
			usersWrapper.setSize(userRolesPage.getSize());

			return usersWrapper;
		} catch (RestException ex) {
			// Re-throw the RestException to propagate the correct status and error code
			throw new RestException(ex.getMessage(), ex.getStatus());
		} catch (Exception e) {
			// Any other failure, including repository errors, becomes a generic 500 and its
			// message is dropped.
			throw new RestException("Error fetching users", 500);
		}
	}

	/**
	 * Adds one group row per child under an existing parent; every child identifier must resolve,
	 * or nothing is saved.
	 */
	@Override
	public void createDestinationGroup(String parentDestinationIdentifier, List<String> childDestinationIdentifiers) {

		if (CollectionUtils.isEmpty(childDestinationIdentifiers)) {
			throw new RestException("Child destinations list cannot be empty", 400);
		}

		com.qualadex.onesait.segittur.model.Destination parentDestination = destinationRepository
				.findByIdentifier(parentDestinationIdentifier);
		if (parentDestination == null) {
			throw new RestException("Destination " + parentDestinationIdentifier + doesNotExist, 404);
		}

		List<com.qualadex.onesait.segittur.model.Destination> childDestinations = destinationRepository
				.findAllByIdentifierIn(childDestinationIdentifiers);
		// Compares counts: three identifiers with one unknown give two rows and 404 before any row
		// is saved.
		if (childDestinations.size() != childDestinationIdentifiers.size()) {
			throw new RestException("Some child destinations were not found", 404);
		}

		// Each row is saved separately, and no check is made here for a pair that is already
		// grouped.
		for (com.qualadex.onesait.segittur.model.Destination childDestination : childDestinations) {
			DestinationMultiDestination multiDestination = new DestinationMultiDestination();
			multiDestination.setParentDestination(parentDestination);
			multiDestination.setChildDestination(childDestination);
			destinationMultiDestinationRepository.save(multiDestination);
		}
	}

	/**
	 * Replaces the parent's whole child set: existing rows are removed first, then a row is saved
	 * for each child found; unknown identifiers are skipped silently, and an empty list leaves the
	 * parent with no children.
	 */
	@Override
	public void createOrUpdateDestinationGroup(String parentDestinationIdentifier,
			List<String> childDestinationIdentifiers) {

		com.qualadex.onesait.segittur.model.Destination parentDestination = destinationRepository
				.findByIdentifier(parentDestinationIdentifier);
		if (parentDestination == null) {
			throw new RestException("Destination " + parentDestinationIdentifier + doesNotExist, 404);
		}

		List<com.qualadex.onesait.segittur.model.Destination> childDestinations = destinationRepository
				.findAllByIdentifierIn(childDestinationIdentifiers);

		// Runs before the inserts, so children kept in the new list are written again rather than
		// matched against old rows.
		destinationMultiDestinationRepository.deleteByParent(parentDestinationIdentifier);

		for (com.qualadex.onesait.segittur.model.Destination childDestination : childDestinations) {
			DestinationMultiDestination multiDestination = new DestinationMultiDestination();
			multiDestination.setParentDestination(parentDestination);
			multiDestination.setChildDestination(childDestination);
			destinationMultiDestinationRepository.save(multiDestination);
		}
	}

	/**
	 * Removes the given children from the parent's group after the same checks as
	 * createDestinationGroup; one unknown child identifier gives 404 and removes nothing.
	 */
	@Override
	public void deleteDestinationGroup(String parentDestinationIdentifier, List<String> childDestinationIdentifiers) {

		if (CollectionUtils.isEmpty(childDestinationIdentifiers)) {
			throw new RestException("Child destinations list cannot be empty", 400);
		}

		com.qualadex.onesait.segittur.model.Destination parentDestination = destinationRepository
				.findByIdentifier(parentDestinationIdentifier);
		if (parentDestination == null) {
			throw new RestException("Destination " + parentDestinationIdentifier + doesNotExist, 404);
		}

		List<com.qualadex.onesait.segittur.model.Destination> childDestinations = destinationRepository
				.findAllByIdentifierIn(childDestinationIdentifiers);
		if (childDestinations.size() != childDestinationIdentifiers.size()) {
			throw new RestException("Some child destinations were not found", 404);
		}

		// Only the listed children are detached; other group rows of the parent remain.
		destinationMultiDestinationRepository.deleteByParentAndChildren(parentDestinationIdentifier,
				childDestinationIdentifiers);
	}

	/**
	 * An unknown identifier gives 404; otherwise the repository deletes the destination by
	 * identifier.
	 */
	@Override
	public void deleteDestinationByIdentifier(String destinationIdentifier) {

		com.qualadex.onesait.segittur.model.Destination destination = destinationRepository
				.findByIdentifier(destinationIdentifier);
		if (destination == null) {
			throw new RestException("Destination " + destinationIdentifier + doesNotExist, 404);
		}

		destinationRepository.deleteByDestinationIdentifier(destinationIdentifier);
	}

	/**
	 * Fetches a filtered list of destinations with pagination and dynamic sorting based on various filters.
	 *
	 * @param filterRequest The filter criteria and sorting options
	 * @param pageable      The pagination parameters from the controller
	 * @return A paginated response wrapper containing the filtered destinations
	 */
	@Override
	@Transactional
	public DestinationsWrapper getFilteredDestinations(Map<String, Object> filterRequest, Pageable pageable) {
		// A null body becomes an empty map, so each lookup below falls back to its default.
		if (filterRequest == null) {
			filterRequest = Collections.emptyMap();
		}

		// Extract page and size from filterRequest or use the pagination parameters from the controller
		Integer pageFromRequest = (Integer) filterRequest.getOrDefault("page", null);
		// Page and size in the body override the pageable from the controller; the casts expect
		// JSON numbers bound as Integer.
		Integer sizeFromRequest = (Integer) filterRequest.getOrDefault("size", null);

		// Validate and determine the correct page number
		int pageNumber;
		if (pageFromRequest != null) {
			// Only Integer.MAX_VALUE fails the upper bound, which keeps pageNumber + 1 in the
			// response from overflowing.
			if (pageFromRequest < 0 || pageFromRequest > Integer.MAX_VALUE - 1) {
				throw new RestException("Invalid page number. It must be between 0 and " + (Integer.MAX_VALUE - 1), 400);
			}
			pageNumber = pageFromRequest;
		} else {
			pageNumber = pageable.getPageNumber();
		}

		// Determine the correct page size
		int pageSize = (sizeFromRequest != null) ? sizeFromRequest : pageable.getPageSize();

		// Extract sorting order from filterRequest
		String sortBy = (String) filterRequest.getOrDefault("sortBy", "nameAsc");

		// Create a new Pageable object with the extracted values
		Pageable actualPageable = PageRequest.of(pageNumber, pageSize);

		// Extract filter parameters with defaults
		String nameLike = (String) filterRequest.getOrDefault("nameLike", null);
		// Each filter goes to the repository as given, null when the key is absent; a value of
		// another JSON type fails its cast with ClassCastException.
		String typeDestination = (String) filterRequest.getOrDefault("typeDestination", null);
		String groupingType = (String) filterRequest.getOrDefault("groupingType", null);
		Boolean supraregional = (Boolean) filterRequest.getOrDefault("supraregional", null);
		String autonomousCommunity = (String) filterRequest.getOrDefault("autonomousCommunity", null);

		@SuppressWarnings("unchecked")
		List<String> provinces = (List<String>) filterRequest.getOrDefault("provinces", null);

		@SuppressWarnings("unchecked")
		List<String> serviceIdentifiers = (List<String>) filterRequest.getOrDefault("serviceIdentifiers", null);

		Boolean hasServices = (Boolean) filterRequest.getOrDefault("hasServices", null);
		Boolean isSelfManagement = (Boolean) filterRequest.getOrDefault("isSelfManagement", null);
		Boolean dtiNetwork = (Boolean) filterRequest.getOrDefault("dtiNetwork", null);
		// Defaults to false when the key is absent; only true adds service lists to each
		// destination.
		Boolean includeServices = (Boolean) filterRequest.getOrDefault("includeServices", false);
		String formState = (String) filterRequest.getOrDefault("formState", null);
		String stateData = (String) filterRequest.getOrDefault("state", null);

		// Convert the state from String to the corresponding enum value
		com.qualadex.onesait.segittur.model.Destination.State state = null;
		// valueOf needs the exact constant name, so "publicado" in lower case gives 400.
		if (stateData != null) {
			try {
				state = com.qualadex.onesait.segittur.model.Destination.State.valueOf(stateData);
			} catch (IllegalArgumentException e) {
				throw new RestException(
						"Invalid state format. Expected format: 'PUBLICADO' OR 'NO_PUBLICADO'", 400);
			}
		}

		// Handle date filtering parameters with proper defaults
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		// SimpleDateFormat is lenient by default, so an out-of-range field such as month 13 rolls
		// into the next year instead of failing; any present date key that does not match the
		// pattern gives 400.
		Date createdAtFrom = null, createdAtTo = null, updatedAtFrom = null, updatedAtTo = null;

		try {
			createdAtFrom = filterRequest.containsKey("createdAtFrom")
					? dateFormat.parse(filterRequest.get("createdAtFrom").toString())
					: null;
			createdAtTo = filterRequest.containsKey("createdAtTo")
					? dateFormat.parse(filterRequest.get("createdAtTo").toString())
					: null;
			updatedAtFrom = filterRequest.containsKey("updatedAtFrom")
					? dateFormat.parse(filterRequest.get("updatedAtFrom").toString())
					: null;
			updatedAtTo = filterRequest.containsKey("updatedAtTo")
					? dateFormat.parse(filterRequest.get("updatedAtTo").toString())
					: null;
		} catch (ParseException e) {
			throw new RestException("Invalid date format. Expected format: yyyy-MM-dd'T'HH:mm:ss", 400);
		}

		// Determine whether to use pagination or not based on pageable value
		List<com.qualadex.onesait.segittur.model.Destination> destinationsList;
		long totalElements;
		int totalPages;
		int size;

		// Two-step fetch in both branches: a query returns the ordered IDs that match the filters
		// and sort, then the entities with their relations are loaded by those IDs and put back
		// into the ID order.
		if (pageable.isUnpaged()) {
			// Handle the case where 'pageable' is unpaged
			List<String> orderedIds = destinationRepository.findDestinationIdsFilteredWithoutPagination(nameLike,
					typeDestination, groupingType, supraregional, autonomousCommunity, provinces, serviceIdentifiers,
					hasServices, isSelfManagement, dtiNetwork, formState, state, createdAtFrom, createdAtTo,
					updatedAtFrom, updatedAtTo, sortBy);

			// Skips the second query when no ID matched, so no query runs with an empty ID list.
			destinationsList = orderedIds.isEmpty() ? 
					Collections.emptyList()
					: destinationRepository.findDestinationsWithRelationsByIds(orderedIds);

			// Indexes the fetched entities by id so the lookup below can restore the order of the
			// ID query.
			Map<String, com.qualadex.onesait.segittur.model.Destination> destinationsById = destinationsList
					.stream()
					.collect(Collectors.toMap(BaseEntity::getId, 
							Function.identity()));

			// Follows orderedIds; an ID whose entity did not come back is dropped instead of
			// leaving a null.
			destinationsList = orderedIds.stream()
					.map(destinationsById::get)
					.filter(Objects::nonNull)
					.collect(Collectors.toList());

			totalElements = destinationsList.size();
			// Even an empty unpaged result reports totalPages as 1.
			totalPages = 1;  // When unpaged, there's only 1 page (all results)
			size = Math.toIntExact(totalElements);
		} else {
			// Here the page request applies to the ID query, so totals come from that page and not
			// from the entity fetch.
			Page<String> destinationsIdsPage = destinationRepository.findDestinationIdsWithFilterAndSort(
					nameLike, typeDestination, groupingType, supraregional, autonomousCommunity, provinces,
					serviceIdentifiers, hasServices, isSelfManagement, dtiNetwork, formState, state, createdAtFrom,
					createdAtTo, updatedAtFrom, updatedAtTo, sortBy, actualPageable);

			List<String> orderedIds = destinationsIdsPage.getContent();

			destinationsList = orderedIds.isEmpty() ? 
					Collections.emptyList()
							: destinationRepository.findDestinationsWithRelationsByIds(orderedIds);

			Map<String, com.qualadex.onesait.segittur.model.Destination> destinationsById = destinationsList
					.stream().collect(Collectors.toMap(BaseEntity::getId, 
							Function.identity()));

			destinationsList = orderedIds.stream()
					.map(destinationsById::get)
					.filter(Objects::nonNull)
					.collect(Collectors.toList());

			// Page metadata comes from the ID page, which counts matching destinations before
			// relations are loaded.
			totalElements = destinationsIdsPage.getTotalElements();
			totalPages = destinationsIdsPage.getTotalPages();
			size = destinationsIdsPage.getSize();
		}

		// Keyed by identifier, while the reordering above used id; both loops below look up by
		// identifier.
		Map<String, Destination> destinationDtoMap = new HashMap<>();
		for (com.qualadex.onesait.segittur.model.Destination destination : destinationsList) {
			Destination dto = DestinationConverter.INSTANCE.destinationToDestinationDto(destination);

			// Every list starts empty, so they are never null in the response even without
			// includeServices or relations.
			dto.setChildren(new ArrayList<>());
			dto.setParents(new ArrayList<>());
			dto.setServices(new ArrayList<>());

			destinationDtoMap.put(destination.getIdentifier(), dto);

			// Service lists are built only on request; each entry is sorted by code ignoring case,
			// with null codes last.
			if (includeServices) {
				List<com.qualadex.onesait.segittur.dto.Service> services = destination.getDestinationServices().stream()
						.map(ds -> {
							com.qualadex.onesait.segittur.dto.Service serviceDto = new com.qualadex.onesait.segittur.dto.Service();
							serviceDto.setIdentifier(ds.getService().getIdentifier());
							serviceDto.setCode(ds.getService().getCode());
							serviceDto.setDescription(ds.getService().getDescription());
							serviceDto.setActive(ds.getService().isActive());
							serviceDto.setUrlBackoffice(ds.getService().getUrlBackoffice());
							serviceDto.setHeritable(ds.getService().isHeritable());
							// Carries the father destination's identifier, or null when the link
							// has no father.
							serviceDto.setDestinationFather(ds.getDestinationFather() != null ? 
									ds.getDestinationFather().getIdentifier() : null);
							return serviceDto;
						})
						.sorted(Comparator.comparing(com.qualadex.onesait.segittur.dto.Service::getCode, 
								Comparator.nullsLast(String::compareToIgnoreCase)))
						.collect(Collectors.toList());

				dto.setServices(services);

				// When the DTO has a parent manager, that manager's own service links are listed
				// the same way and placed on the nested DTO.
				if (dto.getParentManager() != null) {
					List<com.qualadex.onesait.segittur.dto.Service> parentManagerServices = destination
							.getParentManager().getDestinationServices().stream()
							.map(ds -> {
								com.qualadex.onesait.segittur.dto.Service serviceDto = new com.qualadex.onesait.segittur.dto.Service();
								serviceDto.setIdentifier(ds.getService().getIdentifier());
								serviceDto.setCode(ds.getService().getCode());
								serviceDto.setDescription(ds.getService().getDescription());
								serviceDto.setActive(ds.getService().isActive());
								serviceDto.setUrlBackoffice(ds.getService().getUrlBackoffice());
								serviceDto.setHeritable(ds.getService().isHeritable());
								serviceDto.setDestinationFather(ds.getDestinationFather() != null ? 
										ds.getDestinationFather().getIdentifier() : null);
								return serviceDto;
							})
							.sorted(Comparator.comparing(com.qualadex.onesait.segittur.dto.Service::getCode, 
									Comparator.nullsLast(String::compareToIgnoreCase)))
							.collect(Collectors.toList());

					dto.getParentManager().setServices(parentManagerServices);
				}
			}
		}

		// Process parent/child relations
		for (com.qualadex.onesait.segittur.model.Destination destination : destinationsList) {
			// Parents and children become DestinationInfo entries without services, sorted by name
			// ignoring case with null names last; distinct then drops repeats as judged by
			// DestinationInfo's equality.
			Destination dto = destinationDtoMap.get(destination.getIdentifier());
			if (dto != null) {
				dto.setParents(destination.getParentRelations().stream()
						.map(relation -> new Destination.DestinationInfo(relation.getParentDestination().getId(),
								relation.getParentDestination().getIdentifier(),
								relation.getParentDestination().getName(),
								relation.getParentDestination().getCreatedAt(),
								relation.getParentDestination().isSelfManagement(), null))
						.sorted(Comparator.comparing(Destination.DestinationInfo::getName,
								Comparator.nullsLast(String::compareToIgnoreCase)))
						.distinct().collect(Collectors.toList()));

				dto.setChildren(destination.getChildRelations().stream()
						.map(relation -> new Destination.DestinationInfo(relation.getChildDestination().getId(),
								relation.getChildDestination().getIdentifier(), relation.getChildDestination().getName(),
								relation.getChildDestination().getCreatedAt(),
								relation.getChildDestination().isSelfManagement(), null))
						.sorted(Comparator.comparing(Destination.DestinationInfo::getName,
								Comparator.nullsLast(String::compareToIgnoreCase)))
						.distinct().collect(Collectors.toList()));
			}
		}

		// Keeps the order of destinationsList, which is the order chosen by the repository sort.
		List<Destination> orderedDestinationsDtos = destinationsList.stream()
				.map(dest -> destinationDtoMap.get(dest.getIdentifier()))
				.filter(Objects::nonNull)
				.collect(Collectors.toList());

		// The page is reported 1-based; total and page count come from the branch taken above.
		return DestinationsWrapper.builder()
				.destinations(orderedDestinationsDtos)
				.total(totalElements)
				.page(pageNumber + 1)
				.totalPages(totalPages)
				.size(size)
				.build();
	}

	/**
	 * Loads one destination with its relations and fills services, children and parents only when
	 * requested; each of those lists is otherwise empty, never null.
	 */
	@Override
	@Transactional
	public Destination getDestinationDetails(String destinationIdentifier, boolean includeServices,
			boolean includeChildren, boolean includeParents) {

		com.qualadex.onesait.segittur.model.Destination destinationEntity = destinationRepository
				.findByIdentifierWithRelations(destinationIdentifier);

		// An unknown identifier yields 404.
		if (destinationEntity == null) {
			throw new RestException("Destination not found with identifier: " + destinationIdentifier,
					HttpStatus.NOT_FOUND.value());
		}

		Destination destinationDTO = DestinationConverter.INSTANCE.destinationToDestinationDto(destinationEntity);

		ObjectMapper objectMapper = new ObjectMapper();

		if (includeServices) {
			List<com.qualadex.onesait.segittur.dto.Service> services = destinationEntity.getDestinationServices()
					.stream().map(ds -> {
						com.qualadex.onesait.segittur.dto.Service serviceDto = ServiceConverter.INSTANCE
								.serviceToServiceDto(ds.getService());

						// ensureObjectNode guarantees an object node and deepCopy makes a separate
						// one, so writing "state" leaves the node returned by
						// getAdditionalProperties untouched. A textual value "x" with state ACTIVO
						// ends as {"value":"x","state":"ACTIVO"}.
						ObjectNode additionalPropsObject = ensureObjectNode(serviceDto.getAdditionalProperties(),
								objectMapper).deepCopy();

						// When the link has no state, the copy is discarded and the DTO keeps its
						// original additionalProperties.
						if (ds.getState() != null) {
							additionalPropsObject.set("state", objectMapper.valueToTree(ds.getState().name()));
							serviceDto.setAdditionalProperties(additionalPropsObject);
						}

						return serviceDto;
					}).distinct()
					.sorted(Comparator.comparing(com.qualadex.onesait.segittur.dto.Service::getCode,
							Comparator.nullsLast(String::compareToIgnoreCase)))
					.toList();

			destinationDTO.setServices(services);

			// The parent manager's services get the same state enrichment and ordering as the
			// destination's own.
			if (destinationDTO.getParentManager() != null) {
				List<com.qualadex.onesait.segittur.dto.Service> parentManagerServices = destinationEntity
						.getParentManager().getDestinationServices().stream().map(ds -> {
							com.qualadex.onesait.segittur.dto.Service serviceDto = ServiceConverter.INSTANCE
									.serviceToServiceDto(ds.getService());

							ObjectNode additionalPropsObject = ensureObjectNode(serviceDto.getAdditionalProperties(),
									objectMapper).deepCopy();

							if (ds.getState() != null) {
								additionalPropsObject.set("state", objectMapper.valueToTree(ds.getState().name()));
								serviceDto.setAdditionalProperties(additionalPropsObject);
							}

							return serviceDto;
						}).distinct()
						.sorted(Comparator.comparing(com.qualadex.onesait.segittur.dto.Service::getCode,
								Comparator.nullsLast(String::compareToIgnoreCase)))
						.toList();

				destinationDTO.getParentManager().setServices(parentManagerServices);
			}
		} else {
			destinationDTO.setServices(new ArrayList<>());
		}

		// Handle child destinations with their associated services
		ObjectMapper objectMapperChildren = new ObjectMapper();
		// Each child carries its services, and each child service's additionalProperties is
		// replaced by an object holding only "state"; any other properties set by the converter
		// are not kept here.
		if (includeChildren) {
			List<Destination.DestinationInfo> childDestinations = destinationEntity.getChildRelations().stream()
					.map(cr -> new Destination.DestinationInfo(cr.getChildDestination().getId(),
							cr.getChildDestination().getIdentifier(), cr.getChildDestination().getName(),
							cr.getChildDestination().getCreatedAt(), cr.getChildDestination().isSelfManagement(),
							cr.getChildDestination().getDestinationServices().stream().map(dsc -> {
								com.qualadex.onesait.segittur.dto.Service serviceChildrenDto = ServiceConverter.INSTANCE
										.serviceToServiceDto(dsc.getService());

								ObjectMapper mapper = new ObjectMapper();
								ObjectNode additionalChildrenPropsObject = mapper.createObjectNode();
								additionalChildrenPropsObject.set("state",
										objectMapperChildren.valueToTree(dsc.getState().name()));

								serviceChildrenDto.setAdditionalProperties(additionalChildrenPropsObject);

								return serviceChildrenDto;
							}).distinct()
							.sorted(Comparator.comparing(com.qualadex.onesait.segittur.dto.Service::getCode,
									Comparator.nullsLast(String::compareToIgnoreCase)))
							.toList()))
					.distinct().collect(Collectors.toList());
			destinationDTO.setChildren(childDestinations);
		} else {
			destinationDTO.setChildren(new ArrayList<>());
		}

		// Handle parent destinations
		if (includeParents) {
			// Parent entries carry null services and keep the relation order, with no name sort,
			// unlike getFilteredDestinations.
			List<Destination.DestinationInfo> parentDestinations = destinationEntity.getParentRelations().stream()
					.map(pr -> new Destination.DestinationInfo(pr.getParentDestination().getId(),
							pr.getParentDestination().getIdentifier(), pr.getParentDestination().getName(),
							pr.getParentDestination().getCreatedAt(), pr.getParentDestination().isSelfManagement(),
							null))
					.distinct().collect(Collectors.toList());
			destinationDTO.setParents(parentDestinations);
		} else {
			destinationDTO.setParents(new ArrayList<>());
		}

		return destinationDTO;
	}

	/**
	 * Applies an update to an existing destination found by identifier. The name must not belong
	 * to a different destination, and a self-managed destination cannot go back to being managed.
	 * A destination that becomes self-managed loses its parent manager, and the father reference
	 * is cleared from each of its service links and user-role rows.
	 */
	@Override
	@Transactional
	public void update(Destination destinationUpdate) {
		com.qualadex.onesait.segittur.model.Destination existingDestination = destinationRepository
				.findByIdentifier(destinationUpdate.getIdentifier());

		com.qualadex.onesait.segittur.model.Destination destinationWithSameName = destinationRepository
				.findByName(destinationUpdate.getName());

		if (existingDestination == null) {
			throw new RestException("Destination not found with identifier: " + destinationUpdate.getIdentifier(),
					HttpStatus.NOT_FOUND.value());
		}

		// The same name on a row with the same identifier is allowed; a name held by another
		// identifier is rejected.
		if (destinationWithSameName != null
				&& !destinationWithSameName.getIdentifier().equals(destinationUpdate.getIdentifier())) {
			throw new RestException("Destination not found with name: " + destinationUpdate.getName(),
					HttpStatus.NOT_FOUND.value());
		}

		// Both flags compare the stored value with the incoming one, so they are computed before
		// updateDestinationFromDto is given the entity.
		boolean isBecomingSelfManagement = !existingDestination.isSelfManagement()
				&& destinationUpdate.isSelfManagement();
		boolean isStopBeingSelfManagement = existingDestination.isSelfManagement()
				&& !destinationUpdate.isSelfManagement();

		DestinationConverter.INSTANCE.updateDestinationFromDto(destinationUpdate, existingDestination);

		// This check runs after the converter call, so the entity has already received the DTO's
		// fields when the 500 is thrown.
		if (isStopBeingSelfManagement) {
			throw new RestException("Destination " + destinationUpdate.getName() + "is selfManagement and it attempts to be managed.",
					HttpStatus.INTERNAL_SERVER_ERROR.value());
		}

		// Becoming self-managed cuts every tie to a parent, so service links and user roles no
		// longer point at a father destination.
		if (isBecomingSelfManagement) {
			existingDestination.setParentManager(null);

			for (com.qualadex.onesait.segittur.model.DestinationService service : existingDestination
					.getDestinationServices()) {
				service.setDestinationFather(null);
				destinationServiceRepository.save(service);
			}

			// Null username and active filters select every role row for this single destination.
			List<UserRoleDestinationService> userRolesList = userRoleDestinationServiceRepository
					.findFilteredUsersByDestinations(List.of(existingDestination.getIdentifier()), null,
							null);

			for (UserRoleDestinationService urds : userRolesList) {
				urds.setDestinationFather(null);
				userRoleDestinationServiceRepository.save(urds);
			}
		}

		// Saved last, after the related links and role rows.
		destinationRepository.save(existingDestination);
	}

	/**
	 * Changes only the state of an existing destination; null arguments fail at once with
	 * NullPointerException, and an unknown identifier gives 404.
	 */
	@Override
	@Transactional
	public void updateDestinationState(String destinationIdentifier, Destination.State state) {
		Objects.requireNonNull(destinationIdentifier, "Destination identifier cannot be null.");
		Objects.requireNonNull(state, "State cannot be null.");

		log.info("Updating state for destination '{}'", sanitizeForLog(destinationIdentifier));

		com.qualadex.onesait.segittur.model.Destination existingDestination = destinationRepository
				.findByIdentifier(destinationIdentifier);

		if (existingDestination == null) {
			throw new RestException("Destination not found with identifier: " + destinationIdentifier,
					HttpStatus.NOT_FOUND.value());
		}

		// Convert DTO state to Model state
		com.qualadex.onesait.segittur.model.Destination.State modelState = com.qualadex.onesait.segittur.model.Destination.State
				.valueOf(state.name());

		// valueOf above maps by constant name, so it throws IllegalArgumentException for a DTO
		// state with no model constant of that name.
		existingDestination.setState(modelState);
		destinationRepository.save(existingDestination);

		log.info("State updated to '{}' for destination '{}'", sanitizeForLog(state.toString()),
				sanitizeForLog(destinationIdentifier));
	}

	/**
	 * Gathers user-role rows for the destination and all its descendants in one unpaged query,
	 * groups them by userId into one UserExtended per user, applies the advanced filters and
	 * sorting in memory, and only then cuts out the requested page.
	 */
	@Override
	public UsersWrapper getUsersByDestinationAndChildren(String destinationIdentifier,
			AdvancedUserFilterDTO advancedFilter, String sortBy, Pageable pageable) {
		List<String> destinationIds = destinationRepository.findAllChildIdentifiers(destinationIdentifier);

		if (destinationIds == null || destinationIds.isEmpty()) {
			// When no descendants come back, the query covers the destination alone.
			destinationIds = Collections.singletonList(destinationIdentifier);
		} else {
			// Makes sure the root destination is included alongside its descendants.
			if (!destinationIds.contains(destinationIdentifier)) {
				destinationIds.add(destinationIdentifier);
			}
		}

		String usernameFilter = (advancedFilter != null) ? advancedFilter.getUserName() : null;
		Boolean isActiveFilter = (advancedFilter != null) ? advancedFilter.getActive() : null;

		List<UserRoleDestinationService> userRolesList = userRoleDestinationServiceRepository
				.findFilteredUsersByDestinations(destinationIds, usernameFilter, isActiveFilter);

		// The 404 applies only when the query returns no rows; if the in-memory filters below
		// remove every user, an empty page is returned instead.
		if (userRolesList.isEmpty()) {
			throw new RestException(
					"No users found for destination and its children with ID: " + destinationIdentifier, 404);
		}

		Map<String, UserExtended> usersMap = new HashMap<>();

		for (UserRoleDestinationService urds : userRolesList) {
			String userKey = urds.getUser().getUserId();
			usersMap.putIfAbsent(userKey, new UserExtended());

			UserExtended userDto = usersMap.get(userKey);
			// A null username marks an entry just created for this userId, so the profile fields
			// are filled from the first row only.
			if (userDto.getUsername() == null) {
				userDto.setUsername(urds.getUser().getUserId());
				userDto.setEmail(urds.getUser().getEmail());
				userDto.setActive(urds.getUser().isActive());

				String fullName = urds.getUser().getFullName();
				// Splits on the first "/" and trims both parts: "A / B C" gives name "A" and
				// lastName "B C"; a name without "/" keeps lastName empty.
				if (fullName != null && fullName.contains("/")) {
					String[] parts = fullName.split("/", 2);
					userDto.setName(parts[0].trim());
					userDto.setLastName(parts[1].trim());
				} else {
					userDto.setName(fullName);
					userDto.setLastName("");
				}

				userDto.setExtraFields(urds.getUser().getExtraFields());
				userDto.setCreatedAt(urds.getUser().getCreatedAt());
				userDto.setUpdatedAt(urds.getUser().getUpdatedAt());
				userDto.setExtendedRoles(new ArrayList<>());
			}

			// Rows are merged into one role when both the role name and the destination name
			// match; the destination identifier is not part of the key.
			Optional<UserRoleAssociationExtended> existingRole = userDto.getExtendedRoles().stream()
					.filter(role -> role.getRoleName().equals(urds.getRole().getName())
							&& role.getDestinationName().equals(urds.getDestination().getName()))
					.findFirst();

			if (existingRole.isPresent()) {
				// A row for an existing role adds its service, if it has one, to that role's list.
				if (urds.getService() != null) {
					ServiceDTO serviceDTO = new ServiceDTO();
					serviceDTO.setIdentifier(urds.getService().getIdentifier());
					serviceDTO.setName(urds.getService().getCode());
					serviceDTO.setDescription(urds.getService().getDescription());
					existingRole.get().getServices().add(serviceDTO);
				}
			} else {
				UserRoleAssociationExtended roleDto = new UserRoleAssociationExtended();
				roleDto.setRoleName(urds.getRole().getName());
				roleDto.setRoleDescription(urds.getRole().getDescription());
				roleDto.setDestinationName(urds.getDestination().getName());
				roleDto.setDestinationIdentifier(urds.getDestination().getIdentifier());
				roleDto.setServices(new ArrayList<>());

				if (urds.getService() != null) {
					ServiceDTO serviceDTO = new ServiceDTO();
					serviceDTO.setIdentifier(urds.getService().getIdentifier());
					serviceDTO.setName(urds.getService().getCode());
					serviceDTO.setDescription(urds.getService().getDescription());
					roleDto.getServices().add(serviceDTO);
				}
				userDto.getExtendedRoles().add(roleDto);
			}
		}

		// The emptiness test trims, but matching uses the lowercased term with its spaces kept.
		if (advancedFilter != null && advancedFilter.getSearch() != null
				&& !advancedFilter.getSearch().trim().isEmpty()) {
			String searchTerm = advancedFilter.getSearch().toLowerCase();
			usersMap.values().removeIf(user -> {
				// Keeps a user whose "name lastName" or email contains the term; both sides are
				// lowercased, so matching ignores case.
				String fullName = ((user.getName() != null ? user.getName() : "") + " "
						+ (user.getLastName() != null ? user.getLastName() : "")).toLowerCase();
				String email = (user.getEmail() != null ? user.getEmail() : "").toLowerCase();
				return !fullName.contains(searchTerm) && !email.contains(searchTerm);
			});
		}

		if (advancedFilter != null) {
			// Keeps users holding at least one role whose name is in the filter list.
			if (advancedFilter.getRoleNames() != null && !advancedFilter.getRoleNames().isEmpty()) {
				usersMap.values().removeIf(user -> user.getExtendedRoles().stream()
						.noneMatch(role -> advancedFilter.getRoleNames().contains(role.getRoleName())));
			}

			// Keeps users with at least one role on one of the listed destination identifiers.
			if (advancedFilter.getDestinationIdentifiers() != null
					&& !advancedFilter.getDestinationIdentifiers().isEmpty()) {
				usersMap.values()
						.removeIf(user -> user.getExtendedRoles().stream()
								.noneMatch(role -> advancedFilter.getDestinationIdentifiers()
										.contains(role.getDestinationIdentifier())));
			}

			// Keeps users with a role that includes any listed service identifier.
			if (advancedFilter.getServiceIdentifiers() != null && !advancedFilter.getServiceIdentifiers().isEmpty()) {
				usersMap.values()
						.removeIf(user -> user.getExtendedRoles().stream()
								.noneMatch(role -> role.getServices().stream()
										.anyMatch(service -> advancedFilter.getServiceIdentifiers()
												.contains(service.getIdentifier()))));
			}
		}

		List<UserExtended> finalUserList = new ArrayList<>(usersMap.values());
		// Sorts by name ignoring case, with null names last.
		finalUserList.sort(Comparator.comparing(User::getName, Comparator.nullsLast(String::compareToIgnoreCase)));

		// Determine the sorting order based on the provided sortBy parameter
		if (Objects.equals(sortBy, "nameDesc")) {
			// Only "nameDesc" reverses; any other value, including null, ends ascending. Reversing
			// also puts null names first.
			finalUserList.sort(Comparator.comparing(User::getName, Comparator.nullsLast(String::compareToIgnoreCase))
					.reversed());
		} else {
			// Default sorting (asc)
			finalUserList.sort(Comparator.comparing(User::getName, Comparator.nullsLast(String::compareToIgnoreCase)));
		}

		// Each user's roles are sorted by destination name, and the services inside each role by
		// name; peek replaces each role's list as the roles pass through.
		for (UserExtended user : finalUserList) {
			user.setExtendedRoles(user.getExtendedRoles().stream()
					.sorted(Comparator.comparing(UserRoleAssociationExtended::getDestinationName,
							Comparator.nullsLast(String::compareToIgnoreCase)))
					.peek(role -> role.setServices(role.getServices().stream()
							.sorted(Comparator.comparing(ServiceDTO::getName,
									Comparator.nullsLast(String::compareToIgnoreCase)))
							.collect(Collectors.toList())))
					.collect(Collectors.toList()));
		}

		// Clamps the window to the list: with 25 users and size 10, page 2 gives offset 20 and
		// users 20 to 24, while page 5 gives offset 50, start 25, end 25 and an empty list. The
		// offset is cast to int.
		int start = Math.min((int) pageable.getOffset(), finalUserList.size());
		int end = Math.min((start + pageable.getPageSize()), finalUserList.size());
		List<UserExtended> paginatedUsers = finalUserList.subList(start, end);

		UsersWrapper usersWrapper = new UsersWrapper();
		// Copied because subList is a view that depends on finalUserList.
		usersWrapper.setUsers(new ArrayList<>(paginatedUsers));
		usersWrapper.setTotal(finalUserList.size());
		usersWrapper.setPage(pageable.getPageNumber() + 1);
		// Rounds up: 25 users at size 10 give 3 pages.
		usersWrapper.setTotalPages((int) Math.ceil((double) finalUserList.size() / pageable.getPageSize()));
		usersWrapper.setSize(pageable.getPageSize());

		return usersWrapper;
	}

	/**
	 * Returns an object node, reusing the given one when it already is one; a textual value is
	 * wrapped under "value", and any other node type or null gives an empty object, so a number
	 * such as 5 becomes {}.
	 */
	private ObjectNode ensureObjectNode(JsonNode additionalProperties, ObjectMapper objectMapper) {
		if (additionalProperties instanceof ObjectNode) {
			return (ObjectNode) additionalProperties;
		}
		ObjectNode newObject = objectMapper.createObjectNode();
		if (additionalProperties != null && additionalProperties.isTextual()) {
			newObject.put("value", additionalProperties.asText());
		}
		return newObject;
	}

	/**
	 * Filters only by a list of destination identifiers and a name pattern, with one paged query
	 * that returns entities and their relations. Children and parents always stay empty lists, and
	 * services appear only when includeServices is true.
	 */
	@Override
	@Transactional
	public DestinationsWrapper getFilteredDestinationsByDestinationId(Map<String, Object> filterRequest,
			Pageable pageable) {
		if (filterRequest == null) {
			filterRequest = Collections.emptyMap();
		}

		// Extract page and size from filterRequest or use the pagination parameters
		// from the controller
		Integer pageFromRequest = (Integer) filterRequest.getOrDefault("page", null);
		Integer sizeFromRequest = (Integer) filterRequest.getOrDefault("size", null);

		// Validate and determine the correct page number
		int pageNumber;
		if (pageFromRequest != null) {
			// Same page bounds as getFilteredDestinations; Integer.MAX_VALUE is rejected so that
			// the 1-based page in the response cannot overflow.
			if (pageFromRequest < 0 || pageFromRequest > Integer.MAX_VALUE - 1) {
				throw new RestException("Invalid page number. It must be between 0 and " + (Integer.MAX_VALUE - 1),
						HttpStatus.BAD_REQUEST.value());
			}
			pageNumber = pageFromRequest;
		} else {
			pageNumber = pageable.getPageNumber();
		}

		// Determine the correct page size
		int pageSize = (sizeFromRequest != null) ? sizeFromRequest : pageable.getPageSize();

		// Extract sorting order from filterRequest
		String sortBy = (String) filterRequest.getOrDefault("sortBy", "nameAsc");

		// Create a new Pageable object with the extracted values
		Pageable actualPageable = PageRequest.of(pageNumber, pageSize);

		// Extract filter parameters with defaults
		String nameLike = (String) filterRequest.getOrDefault("nameLike", null);
		@SuppressWarnings("unchecked")
		List<String> destinationIdentifiers = (List<String>) filterRequest.getOrDefault("destinationIdentifiers",
				null);

		// Checked with Boolean.TRUE.equals below, so a null value counts as false.
		Boolean includeServices = (Boolean) filterRequest.getOrDefault("includeServices", false);

		// Sorting, filtering and paging all happen in this one repository query; the size of the
		// page comes from sizeFromRequest or the controller's pageable.
		Page<com.qualadex.onesait.segittur.model.Destination> destinationsPage = destinationRepository
				.findDestinationsWithRelationsByIdentifierWithFilters(destinationIdentifiers, nameLike, sortBy,
						actualPageable);

		// Extract results from the page
		List<com.qualadex.onesait.segittur.model.Destination> destinationsList = destinationsPage.getContent();
		long totalElements = destinationsPage.getTotalElements();
		int totalPages = destinationsPage.getTotalPages();
		int size = destinationsPage.getSize();

		Map<String, Destination> destinationDtoMap = new HashMap<>();
		for (com.qualadex.onesait.segittur.model.Destination destination : destinationsList) {
			Destination dto = DestinationConverter.INSTANCE.destinationToDestinationDto(destination);

			// Initialize empty lists
			dto.setChildren(new ArrayList<>());
			dto.setParents(new ArrayList<>());
			dto.setServices(new ArrayList<>());

			destinationDtoMap.put(destination.getIdentifier(), dto);

			if (Boolean.TRUE.equals(includeServices)) {
				// Service entries here carry no destinationFather, unlike those built by
				// getFilteredDestinations.
				List<com.qualadex.onesait.segittur.dto.Service> services = destination.getDestinationServices().stream()
						.map(ds -> {
							com.qualadex.onesait.segittur.dto.Service serviceDto = new com.qualadex.onesait.segittur.dto.Service();
							serviceDto.setIdentifier(ds.getService().getIdentifier());
							serviceDto.setCode(ds.getService().getCode());
							serviceDto.setDescription(ds.getService().getDescription());
							serviceDto.setActive(ds.getService().isActive());
							serviceDto.setUrlBackoffice(ds.getService().getUrlBackoffice());
							serviceDto.setHeritable(ds.getService().isHeritable());
							return serviceDto;
						})
						.sorted(Comparator.comparing(com.qualadex.onesait.segittur.dto.Service::getCode,
								Comparator.nullsLast(String::compareToIgnoreCase)))
						.collect(Collectors.toList());

				dto.setServices(services);
			} else {
				dto.setServices(new ArrayList<>());
			}
		}

		// Keeps the order of the repository page.
		List<Destination> orderedDestinationsDtos = destinationsList.stream()
				.map(dest -> destinationDtoMap.get(dest.getIdentifier())).filter(Objects::nonNull)
				.collect(Collectors.toList());

		return DestinationsWrapper.builder().destinations(orderedDestinationsDtos).total(totalElements)
				.page(pageNumber + 1).totalPages(totalPages).size(size).build();
	}

	/**
	 * Makes an untrusted value fit on one log line: newline, carriage return and tab become spaces
	 * and the ends are trimmed, so "a\nb\t" gives "a b"; null becomes the text "null".
	 */
	@Override
	public String sanitizeForLog(String input) {
		if (input == null)
			return "null";
		return input.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ').trim();
	}

}

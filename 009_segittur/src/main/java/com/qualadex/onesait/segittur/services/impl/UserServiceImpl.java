/*
 * Manages users stored in the local database and their role associations: rows that link a user to
 * a role and, optionally, to a service, a destination and a parent destination. Profile updates,
 * activation changes and deletions are forwarded to a remote control-panel REST API through a
 * RestClient that is built once after injection. Reads go through the repositories and are mapped
 * to DTOs, and the extended views group association rows so that services sharing a role and
 * destination appear in one entry. Association writes validate the role's flags, resolve each
 * identifier to an entity and save one row per service. getFilteredUsers combines JPA
 * Specifications into one paged query.
 */
package com.qualadex.onesait.segittur.services.impl;

import com.qualadex.onesait.segittur.converter.UserConverter;
import com.qualadex.onesait.segittur.dto.ServiceDTO;
import com.qualadex.onesait.segittur.dto.UserCreate;
import com.qualadex.onesait.segittur.dto.UserExtended;
import com.qualadex.onesait.segittur.dto.UserRoleAssociation;
import com.qualadex.onesait.segittur.dto.UserRoleAssociationExtended;
import com.qualadex.onesait.segittur.dto.UserUpdate;
import com.qualadex.onesait.segittur.dto.UsersRequestDTO;
import com.qualadex.onesait.segittur.dto.UsersWrapper;
import com.qualadex.onesait.segittur.exception.RestException;
import com.qualadex.onesait.segittur.model.Destination;
import com.qualadex.onesait.segittur.model.Role;
import com.qualadex.onesait.segittur.model.User;
import com.qualadex.onesait.segittur.model.UserRoleDestinationService;
import com.qualadex.onesait.segittur.repositories.DestinationRepository;
import com.qualadex.onesait.segittur.repositories.DestinationServiceRepository;
import com.qualadex.onesait.segittur.repositories.RoleRepository;
import com.qualadex.onesait.segittur.repositories.ServiceRepository;
import com.qualadex.onesait.segittur.repositories.UserRepository;
import com.qualadex.onesait.segittur.repositories.UserRoleDestinationServiceRepository;
import com.qualadex.onesait.segittur.services.UserRoleService;
import com.qualadex.onesait.segittur.services.UserService;

import jakarta.annotation.PostConstruct;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestClient;

@Service
public class UserServiceImpl implements UserService {
	private static final Logger log = LoggerFactory.getLogger(UserServiceImpl.class);

	@Value("${onesaitplatform.password.pattern}")
	private String passwordPattern;
	/**
	 * Base URL of the remote control panel; the user endpoints are built by appending paths such
	 * as "/api/users" to it.
	 */
	@Value("${onesaitplatform.controlpanel.url}")
	private String controlpanel;
	/**
	 * Sent as the API-key header on every request made through the client.
	 */
	@Value("${onesaitplatform.apikey}")
	private String apiKey;

	@Autowired
	private UserRepository userRepository;
	@Autowired
	private RoleRepository roleRepository;
	@Autowired
	private ServiceRepository serviceRepository;
	@Autowired
	private DestinationServiceRepository destinationServiceRepository;
	@Autowired
	private DestinationRepository destinationRepository;
	@Autowired
	private UserRoleService userRoleService;
	/**
	 * Message fragments are concatenated, e.g. ROLE_NAME + "editor" + NOT_EXIST gives "Role with
	 * name editor does not exist"; USER_ROLES is the User attribute that the specifications join
	 * on.
	 */
	private static final String API_KEY_HEADER = "X-OP-APIKey";
	private static final String USER_NOT_FOUND = "User not found";
	private static final String USER_ROLES = "userRoles";
	private static final String ROLE_NAME = "Role with name ";
	private static final String NOT_EXIST = " does not exist";

	@Autowired
	private UserRoleDestinationServiceRepository userRoleDestinationServiceRepository;

	/**
	 * Stays null until setUpClient runs, and every remote call goes through it.
	 */
	private RestClient client;

	/**
	 * Runs after field injection, so apiKey already holds the configured value when it is copied
	 * into the default header.
	 */
	@PostConstruct
	public void setUpClient() {
		client = RestClient.builder().defaultHeader(API_KEY_HEADER, apiKey).build();
	}

	/**
	 * Loads the user by userId and maps it with mapToDtoExtended, so the roles come back grouped.
	 * A missing user gives 404, which is logged and rethrown unchanged. Any other exception is
	 * logged and replaced by a 500 "Unexpected error", so callers only ever see RestException.
	 */
	@Override
	public UserExtended user(String username) {
		try {
			User u = this.userRepository.findByUserId(username);
			if (u == null) {
				throw new RestException(USER_NOT_FOUND, 404);
			}
			return mapToDtoExtended(u);
		} catch (RestException e) {
			log.error("Error fetching user with username {}: {}", sanitizeForLog(username),
					sanitizeForLog(e.getMessage()), sanitizeForLog(e.getStackTrace().toString()));
			throw e;
		} catch (Exception e) {
			log.error("Unexpected error fetching user with username {}: {}", sanitizeForLog(username),
					sanitizeForLog(e.getMessage()), sanitizeForLog(e.getStackTrace().toString()));
			throw new RestException("Unexpected error", 500);
		}
	}

	/**
	 * Runs three steps in order: update the remote profile, remove all local associations, then
	 * assign the associations from the request. Because RestException is unchecked, every catch
	 * (Exception) also catches it. A 400 or 404 raised by a later step is therefore rewrapped as a
	 * 500 carrying the original message.
	 */
	@Transactional
	@Override
	public void updateUser(UserCreate userCreate) {
		log.info("Starting update process for user: {}", sanitizeForLog(userCreate.getUsername()));

		User existingUser = this.userRepository.findByUserId(userCreate.getUsername());

		if (existingUser == null) {
			throw new RestException("User with username '" + userCreate.getUsername() + "' not found", 404);
		}

		// These two user ids are refused with 403 before anything is sent to the remote API.
		if (existingUser.getUserId().equals("administrator") || existingUser.getUserId().equals("cgpid")) {
			throw new RestException("User with username '" + userCreate.getUsername() + "' cannot be edited", 403);
		}

		// The converter copies the editable fields from the request. The next three lines then
		// overwrite username, mail and role with the stored values, so these can't be changed
		// through this path.
		UserUpdate userUpdate = UserConverter.INSTANCE.userCreatetoUserUpdate(userCreate);
		userUpdate.setUsername(existingUser.getUserId());
		userUpdate.setMail(existingUser.getEmail());
		// Uses the user's own role id, which is separate from the association roles handled in
		// steps 2 and 3.
		userUpdate.setRole(existingUser.getRole().getId());

		// 1️ Actualizar datos básicos del usuario en ONEPLATFORM
		com.qualadex.onesait.segittur.dto.User updatedUser;
		try {
			// If the remote update fails, the method stops here with 500 and the local
			// associations are left as they were.
			updatedUser = this.update(userUpdate);
			log.info("User updated successfully: {}", updatedUser.getUsername());
		} catch (Exception e) {
			log.error("Error updating user: {}", e.getMessage());
			throw new RestException("Error updating user: " + e.getMessage(), 500);
		}

		// 2️ Eliminar todas las relaciones de roles existentes antes de asignar las
		// nuevas
		try {
			log.info("Removing all role associations for user: {}", updatedUser.getUsername());
			// Clearing first means the request's list replaces the stored associations rather than
			// being added to them.
			this.userRoleService.deleteAllUserRoleAssociations(updatedUser.getUsername());
			log.info("All existing role associations removed successfully.");
		} catch (Exception e) {
			log.error("Error removing role associations: {}", e.getMessage());
			throw new RestException("Error removing role associations: " + e.getMessage(), 500);
		}

		// 3️ Asignar los nuevos roles
		if (userCreate.getRoles() != null && !userCreate.getRoles().isEmpty()) {
			try {
				for (UserRoleAssociation role : userCreate.getRoles()) {
					log.info("Assigning role: {}", sanitizeForLog(role.getRoleName()));
					// Called on this, so the call does not pass through the Spring proxy and runs
					// inside updateUser's transaction.
					updateUserRoleAssociation(updatedUser.getUsername(), role);
				}
				log.info("All new role associations assigned successfully.");
			} catch (Exception e) {
				log.error("Error assigning new role associations: {}", e.getMessage());
				throw new RestException("Error assigning new role associations: " + e.getMessage(), 500);
			}
		}

		log.info("User {} updated successfully.", updatedUser.getUsername());
	}

	/**
	 * Sends userUpdate as the JSON body of a PUT to the users endpoint and discards the response
	 * body. The DTO returned is built from the request values via the entity conversion, not from
	 * the remote response. Any failure, including an error status that retrieve() turns into an
	 * exception, becomes a 400 RestException.
	 */
	public com.qualadex.onesait.segittur.dto.User update(UserUpdate userUpdate) {
		User userDb = UserConverter.INSTANCE.userUpdateUserToUser(userUpdate);
		try {
			this.client.put().uri(this.controlpanel + "/api/users").body(userUpdate)
					.contentType(MediaType.APPLICATION_JSON).retrieve().toBodilessEntity();
			return UserConverter.INSTANCE.convertUserToUserDto(userDb);

		} catch (Exception e) {
			throw new RestException("Error updating user: " + e.getMessage(), 400);
		}
	}

	/**
	 * An association with no role name, no services and no destination is read as "clear all" and
	 * removes every row of the user; the father identifier plays no part in that test. Otherwise
	 * it validates the association and saves rows without checking for duplicates. Lookup failures
	 * here answer 400, whereas createUserRoleAssociation answers 404.
	 */
	@Transactional
	public void updateUserRoleAssociation(String username, UserRoleAssociation userRoleAssociation) {
		// Comprobar si la asociación está vacía
		if (!StringUtils.hasText(userRoleAssociation.getRoleName())
				&& (userRoleAssociation.getServices() == null || userRoleAssociation.getServices().isEmpty())
				&& !StringUtils.hasText(userRoleAssociation.getDestinationIdentifier())) {
			// Si la asociación está vacía, eliminar todas las relaciones existentes del
			// usuario
			List<UserRoleDestinationService> allAssociations = userRoleDestinationServiceRepository
					.findByUserUserId(username);
			if (!allAssociations.isEmpty()) {
				userRoleDestinationServiceRepository.deleteAll(allAssociations);
				// Flushing pushes the deletes to the database before any later save in the same
				// transaction.
				userRoleDestinationServiceRepository.flush();
				log.info("Removed all role associations for user {} because provided role association was empty.",
						username);
			} else {
				log.info("No role associations found for user {}.", username);
			}
			return;
		}
		// 1) Validar la asociación
		validateUserRoleAssociation(userRoleAssociation);

		// 2) Obtener Role
		Role role = roleRepository.findByName(userRoleAssociation.getRoleName());
		if (role == null) {
			throw new RestException(ROLE_NAME + userRoleAssociation.getRoleName() + NOT_EXIST, 400);
		}

		// 3) Si hay services, creamos una entidad por cada service
		if (!CollectionUtils.isEmpty(userRoleAssociation.getServices())) {
			// One row per service. For example, services [S1, S2] with destination D save (role,
			// S1, D) and (role, S2, D). Each pairing is checked with validateDestinationService
			// before D is loaded.
			for (String serviceIdentifier : userRoleAssociation.getServices()) {
				// Construir la nueva entidad a persistir
				UserRoleDestinationService urds = new UserRoleDestinationService();
				urds.setRole(role);

				// búsqueda del servicio
				com.qualadex.onesait.segittur.model.Service service = serviceRepository
						.findByIdentifier(serviceIdentifier);
				if (service == null) {
					throw new RestException("Service with identifier " + serviceIdentifier + NOT_EXIST, 400);
				}
				urds.setService(service);

				// Building the User transient object to attach in entity
				User u = new User();
				u.setUserId(username);
				urds.setUser(u);

				// Destination si está presente
				if (StringUtils.hasText(userRoleAssociation.getDestinationIdentifier())) {
					validateDestinationService(userRoleAssociation.getDestinationIdentifier(), serviceIdentifier);
					Destination dest = destinationRepository
							.findByIdentifier(userRoleAssociation.getDestinationIdentifier());
					if (dest == null) {
						throw new RestException("Destination with identifier "
								+ userRoleAssociation.getDestinationIdentifier() + NOT_EXIST, 400);
					}
					urds.setDestination(dest);
				}

				// DestinationFather si está presente
				if (StringUtils.hasText(userRoleAssociation.getDestinationFatherIdentifier())) {
					Destination father = destinationRepository
							.findByIdentifier(userRoleAssociation.getDestinationFatherIdentifier());
					if (father == null) {
						throw new RestException("Destination father with identifier "
								+ userRoleAssociation.getDestinationFatherIdentifier() + NOT_EXIST, 400);
					}
					urds.setDestinationFather(father);
				}

				// Guardar por cada service
				userRoleDestinationServiceRepository.save(urds);
			}
		} else {
			// no hay services en la association
			if (StringUtils.hasText(userRoleAssociation.getDestinationIdentifier())) {
				UserRoleDestinationService urds = new UserRoleDestinationService();
				urds.setRole(role);
				User u = new User();
				u.setUserId(username);
				urds.setUser(u);

				Destination dest = destinationRepository
						.findByIdentifier(userRoleAssociation.getDestinationIdentifier());
				if (dest == null) {
					throw new RestException("Destination with identifier "
							+ userRoleAssociation.getDestinationIdentifier() + NOT_EXIST, 400);
				}
				urds.setDestination(dest);

				if (StringUtils.hasText(userRoleAssociation.getDestinationFatherIdentifier())) {
					Destination father = destinationRepository
							.findByIdentifier(userRoleAssociation.getDestinationFatherIdentifier());
					if (father == null) {
						throw new RestException("Destination father with identifier "
								+ userRoleAssociation.getDestinationFatherIdentifier() + NOT_EXIST, 400);
					}
					urds.setDestinationFather(father);
				}

				userRoleDestinationServiceRepository.save(urds);
			} else {
				// ni services ni destination: crear asociación solo con rol (sin service ni
				// destination)
				UserRoleDestinationService urds = new UserRoleDestinationService();
				urds.setRole(role);
				User u = new User();
				u.setUserId(username);
				urds.setUser(u);
				userRoleDestinationServiceRepository.save(urds);
			}
		}
	}

	/**
	 * REQUIRES_NEW runs this in its own transaction when called through the proxy, suspending any
	 * caller transaction. Because RestException is unchecked, a failure on any association rolls
	 * back the rows saved earlier in this call. Unlike updateUserRoleAssociation, it attaches the
	 * loaded user and rejects duplicates through checkRelationExists.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void createUserRoleAssociation(String username, List<UserRoleAssociation> userRoleAssociations) {
		// An empty or null list is rejected with 404 rather than treated as a no-op.
		if (userRoleAssociations == null || userRoleAssociations.isEmpty()) {
			throw new RestException("UserRoleAssociation list cannot be null or empty", 404);
		}

		User persistentUser = this.userRepository.findByUserId(username);
		if (persistentUser == null) {
			throw new RestException("User with username " + username + " not found", 404);
		}

		for (UserRoleAssociation urd : userRoleAssociations) {

			// 1) Validar la asociación (rol existe y admite services/destination)
			validateUserRoleAssociation(urd);

			// 2) Obtener Role (si no existe -> fallo)
			Role role = roleRepository.findByName(urd.getRoleName());
			if (role == null) {
				throw new RestException(ROLE_NAME + urd.getRoleName() + NOT_EXIST, 404);
			}

			// 3) Si hay services en la asociación, hay que crear una entidad por cada
			// service
			if (!CollectionUtils.isEmpty(urd.getServices())) {
				for (String serviceIdentifier : urd.getServices()) {
					// crear nueva instancia para cada service
					UserRoleDestinationService urds = new UserRoleDestinationService();
					urds.setRole(role);
					urds.setUser(persistentUser);

					// obtenemos service
					com.qualadex.onesait.segittur.model.Service service = serviceRepository
							.findByIdentifier(serviceIdentifier);
					if (service == null) {
						throw new RestException("Service with identifier " + serviceIdentifier + NOT_EXIST, 404);
					}
					urds.setService(service);

					// destination (si presente)
					if (StringUtils.hasText(urd.getDestinationIdentifier())) {
						// Checks that the destination offers this service before the destination
						// entity is loaded.
						validateDestinationService(urd.getDestinationIdentifier(), serviceIdentifier);
						Destination d = destinationRepository.findByIdentifier(urd.getDestinationIdentifier());
						if (d == null) {
							throw new RestException(
									"Destination with identifier " + urd.getDestinationIdentifier() + NOT_EXIST, 404);
						}
						urds.setDestination(d);
					}

					// destinationFather (si presente)
					if (StringUtils.hasText(urd.getDestinationFatherIdentifier())) {
						Destination df = destinationRepository.findByIdentifier(urd.getDestinationFatherIdentifier());
						if (df == null) {
							throw new RestException("Destination father with identifier "
									+ urd.getDestinationFatherIdentifier() + NOT_EXIST, 404);
						}
						urds.setDestinationFather(df);
					}

					// lanza error si la relación ya existe
					checkRelationExists(urds);

					userRoleDestinationServiceRepository.save(urds);
				}

			} else {
				// No hay services: crear entidad con role + (opcional) destination
				if (StringUtils.hasText(urd.getDestinationIdentifier())) {
					UserRoleDestinationService urds = new UserRoleDestinationService();
					urds.setRole(role);
					urds.setUser(persistentUser);
					Destination d = destinationRepository.findByIdentifier(urd.getDestinationIdentifier());
					if (d == null) {
						throw new RestException(
								"Destination with identifier " + urd.getDestinationIdentifier() + NOT_EXIST, 404);
					}
					urds.setDestination(d);
					// destinationFather si aplica

					if (StringUtils.hasText(urd.getDestinationFatherIdentifier())) {
						Destination df = destinationRepository.findByIdentifier(urd.getDestinationFatherIdentifier());
						if (df == null) {
							throw new RestException("Destination father with identifier "
									+ urd.getDestinationFatherIdentifier() + NOT_EXIST, 404);
						}
						urds.setDestinationFather(df);
					}
					checkRelationExists(urds);
					userRoleDestinationServiceRepository.save(urds);
				} else {
					// ni service ni destination -> crear entidad sin service/destination (solo
					// role)
					UserRoleDestinationService urds = new UserRoleDestinationService();
					urds.setRole(role);
					urds.setUser(persistentUser);
					checkRelationExists(urds);
					userRoleDestinationServiceRepository.save(urds);
				}
			}
		}
	}

	/**
	 * Returns the flat association list from mapToDto, with one entry per stored row and at most
	 * one service identifier each, so rows are not merged here. A missing user gives 404.
	 */
	@Override
	public List<UserRoleAssociation> roles(String username) {
		User persistentUser = this.userRepository.findByUserId(username);
		if (persistentUser == null) {
			throw new RestException("User with username " + username + " not found", 404);
		}
		User user = this.userRepository.findByUserId(username);
		if (user != null) {
			return mapToDto(this.userRepository.findByUserId(username)).getRoles();
		}
		return new ArrayList<>();
	}

	/**
	 * Maps the first user with the given email via mapToDto, or gives 404 when none matches.
	 */
	@Override
	public com.qualadex.onesait.segittur.dto.User getUserByEmail(String email) {
		User u = this.userRepository.findByEmail(email);
		if (u != null) {
			return mapToDto(u);
		}
		throw new RestException(USER_NOT_FOUND, 404);
	}

	/**
	 * Existence is checked with a count, and the protected ids are refused with 403. Local
	 * associations are then removed before the remote hard delete. If the remote call fails, the
	 * result is a 500 after that local removal has already been requested.
	 */
	@Override
	public void deleteUser(String userId) {
		if (userRepository.countByUserId(userId) == 0) {
			throw new RestException("User not found in database", 404);
		}
		if (userId.equals("administrator") || userId.equals("cgpid")) {
			throw new RestException("User with username '" + userId + "' cannot be deleted", 403);
		} else {
			List<UserRoleDestinationService> associations = userRoleDestinationServiceRepository
					.findByUserUserId(userId);
			// The emptiness check is needed because deleteUserRoleAssociation throws 404 when
			// nothing matches; passing three nulls selects all of the user's rows.
			if (!associations.isEmpty()) {
				deleteUserRoleAssociation(userId, null, null, null);
			}
			try {
				// hardDelete=true is sent as a query parameter of the DELETE.
				String deleteUrl = String.format("%s/api/users/%s?hardDelete=true", controlpanel, userId);
				this.client.delete().uri(deleteUrl).accept(MediaType.ALL).retrieve().toBodilessEntity();
			} catch (Exception e) {
				throw new RestException("Error deleting user in Onesait Platform: " + e.getMessage(), 500);
			}
		}
	}

	/**
	 * Only checks that the user exists locally; the active flag is changed remotely by a body-less
	 * POST, and the local entity is not modified here.
	 */
	@Override
	public void updateUserStatus(String userId, boolean active) {
		User user = userRepository.findByUserId(userId);
		if (user == null) {
			throw new RestException(USER_NOT_FOUND, 404);
		}
		try {
			// true selects the activate endpoint and false the deactivate endpoint, both ending in
			// the userId.
			String url = active ? String.format("%s/api/users/activate/%s", controlpanel, userId)
					: String.format("%s/api/users/deactivate/%s", controlpanel, userId);

			this.client.post().uri(url).accept(MediaType.ALL).retrieve().toBodilessEntity();
		} catch (Exception e) {
			throw new RestException("Error updating user status in Onesait Platform: " + e.getMessage(), 500);
		}
	}

	/**
	 * Blank or null filters are ignored, and each given name is resolved to an id, with an unknown
	 * name giving 404. The branch chain then picks the finder that uses exactly the filters that
	 * were given. For example, role R and destination D with no service uses the role+destination
	 * finder, which matches rows for any service. When nothing matches, the result is 404 and
	 * nothing is deleted.
	 */
	@Override
	public void deleteUserRoleAssociation(String username, String roleName, String serviceIdentifier,
			String destinationIdentifier) {

		String serviceId = null;
		String destinationId = null;
		String roleId = null;
		if (StringUtils.hasText(roleName)) {
			Role role = roleRepository.findByName(roleName);
			if (role == null) {
				throw new RestException(ROLE_NAME + roleName + NOT_EXIST, 404);
			}
			roleId = role.getId();
		}

		// Búsqueda de servicio
		if (StringUtils.hasText(serviceIdentifier)) {
			com.qualadex.onesait.segittur.model.Service service = serviceRepository.findByIdentifier(serviceIdentifier);
			if (service == null) {
				throw new RestException("Service with identifier " + serviceIdentifier + NOT_EXIST, 404);
			}
			serviceId = service.getId();
		}
		// Búsqueda de destino
		if (StringUtils.hasText(destinationIdentifier)) {
			Destination destination = destinationRepository.findByIdentifier(destinationIdentifier);
			if (destination == null) {
				throw new RestException("Destination with identifier " + destinationIdentifier + NOT_EXIST, 404);
			}
			destinationId = destination.getId();
		}

		// Búsqueda de asociaciones
		List<UserRoleDestinationService> associations;
		// The checks run from the most specific combination to the least; the last branch, with no
		// filters, selects every row of the user.
		if (roleId != null && serviceId != null && destinationId != null) {
			associations = userRoleDestinationServiceRepository
					.findByUserUserIdAndRoleIdAndServiceIdAndDestinationId(username, roleId, serviceId, destinationId);
		} else if (roleId != null && serviceId != null) {
			associations = userRoleDestinationServiceRepository.findByUserUserIdAndRoleIdAndServiceId(username, roleId,
					serviceId);
		} else if (roleId != null && destinationId != null) {
			associations = userRoleDestinationServiceRepository
					.findByUserUserIdAndRoleIdAndDestinationId(username, roleId, destinationId);
		} else if (serviceId != null && destinationId != null) {
			associations = userRoleDestinationServiceRepository
					.findByUserUserIdAndServiceIdAndDestinationId(username, serviceId, destinationId);
		} else if (roleId != null) {
			associations = userRoleDestinationServiceRepository.findByUserUserIdAndRoleId(username, roleId);
		} else if (serviceId != null) {
			associations = userRoleDestinationServiceRepository.findByUserUserIdAndServiceId(username, serviceId);
		} else if (destinationId != null) {
			associations = userRoleDestinationServiceRepository.findByUserUserIdAndDestinationId(username,
					destinationId);
		} else {
			associations = userRoleDestinationServiceRepository.findByUserUserId(username);
		}

		if (associations.isEmpty()) {
			throw new RestException("User role association not found for username: " + username, 404);
		}

		// Borrado de las asociaciones encontradas
		userRoleDestinationServiceRepository.deleteAll(associations);
	}

	/**
	 * Builds one UserExtended per user on the page and reports page + 1, because Page numbers
	 * start at 0.
	 */
	private UsersWrapper toWrapper(Page<User> p) {
		List<com.qualadex.onesait.segittur.dto.User> users = p.get().map(user -> {
			UserExtended ue = new UserExtended();
			ue.setUsername(user.getUserId());
			ue.setEmail(user.getEmail());
			ue.setActive(user.isActive());

			// Split fullName into firstName and lastName if it contains "/"
			String fullName = user.getFullName();

			// Splits on the first "/" only, so "Ana / Ruiz/Gil" gives name "Ana" and lastName
			// "Ruiz/Gil". A fullName without "/" goes entirely into name, with an empty lastName.
			if (fullName != null && fullName.contains("/")) {
				String[] parts = fullName.split("/", 2);
				ue.setName(parts[0].trim());
				ue.setLastName(parts[1].trim());
			} else {
				ue.setName(fullName);
				ue.setLastName("");
			}

			ue.setExtraFields(user.getExtraFields());
			ue.setCreatedAt(user.getCreatedAt());
			ue.setUpdatedAt(user.getUpdatedAt());
			List<UserRoleAssociationExtended> extendedRoles = new ArrayList<>();
			if (user.getUserRoles() != null) {
				for (UserRoleDestinationService urds : user.getUserRoles()) {
					// Combinar roles con el mismo nombre y mismo destino
					Optional<UserRoleAssociationExtended> existingRoleOpt = extendedRoles.stream()
							.filter(role -> role.getRoleName().equals(urds.getRole().getName())
									&& (urds.getDestination() != null && (urds.getDestination().getIdentifier()
											.equals(role.getDestinationIdentifier()))))
							.findFirst();

					if (existingRoleOpt.isPresent()) {
						// Si ya existe un rol con el mismo nombre y destino, añadimos el servicio a la
						// lista
						if (urds.getService() != null) {
							ServiceDTO serviceDTO = new ServiceDTO();
							serviceDTO.setIdentifier(urds.getService().getIdentifier());
							// The service code is exposed as the DTO name.
							serviceDTO.setName(urds.getService().getCode());
							serviceDTO.setDescription(urds.getService().getDescription());
							existingRoleOpt.get().getServices().add(serviceDTO);
						}
					} else {
						// Si no existe el rol, lo creamos
						UserRoleAssociationExtended extRole = new UserRoleAssociationExtended();
						extRole.setRoleName(urds.getRole().getName());
						extRole.setRoleDescription(urds.getRole().getDescription());

						// Set destination info
						if (urds.getDestination() != null) {
							extRole.setDestinationName(urds.getDestination().getName());
							extRole.setDestinationIdentifier(urds.getDestination().getIdentifier());
						}

						// Create and populate services list
						List<ServiceDTO> services = new ArrayList<>();
						if (urds.getService() != null) {
							ServiceDTO serviceDTO = new ServiceDTO();
							serviceDTO.setIdentifier(urds.getService().getIdentifier());
							serviceDTO.setName(urds.getService().getCode());
							serviceDTO.setDescription(urds.getService().getDescription());
							services.add(serviceDTO);
						}
						extRole.setServices(services);

						extendedRoles.add(extRole);
					}
				}
			}
			ue.setExtendedRoles(extendedRoles);
			return ue;
		}).map(ue -> (com.qualadex.onesait.segittur.dto.User) ue).toList();
		return UsersWrapper.builder().total(p.getTotalElements()).totalPages(p.getTotalPages())
				.page(p.getNumber() + 1).size(p.getSize()).users(users).build();
	}

	// ---- Mapeos ----
	private com.qualadex.onesait.segittur.dto.User mapToDto(User u) {
		com.qualadex.onesait.segittur.dto.User user = UserConverter.INSTANCE.convertUserToUserDto(u);
		if (!CollectionUtils.isEmpty(u.getUserRoles())) {
			List<UserRoleAssociation> associations = u.getUserRoles().stream().map(urds -> new UserRoleAssociation(
					urds.getId(), urds.getRole().getName(),
					urds.getDestination() != null ? urds.getDestination().getIdentifier() : null,
					urds.getDestinationFather() != null ? urds.getDestinationFather().getIdentifier() : null,
					urds.getService() != null ? List.of(urds.getService().getIdentifier()) : new ArrayList<>()))
					.collect(Collectors.toList());
			user.getRoles().addAll(associations);

		}
		return user;
	}

	/**
	 * Groups rows under the key roleName#destinationIdentifier, using an empty string for a
	 * missing part. For example, (R, D1, S1), (R, D1, S2) and (R, none, S3) give keys "R#D1" and
	 * "R#", which become two entries with [S1, S2] and [S3]. Unlike toWrapper, rows without a
	 * destination are merged too. Collectors.toMap does not define an order, so the order of
	 * extendedRoles is unspecified.
	 */
	private UserExtended mapToDtoExtended(User u) {
		UserExtended user = UserConverter.INSTANCE.convertUserToUserExtendedDto(u);
		if (!CollectionUtils.isEmpty(u.getUserRoles())) {
			Map<String, UserRoleAssociationExtended> groupedRoles = u.getUserRoles().stream()
					.collect(Collectors.toMap(
							// Clave para agrupar: roleName + '#' + destinationId (o cadena vacía si no hay
							// destino)
							urds -> {
								String roleName = urds.getRole() != null ? urds.getRole().getName() : "";
								String destinationId = urds.getDestination() != null
										? urds.getDestination().getIdentifier()
										: "";
								return roleName + "#" + destinationId;
							},

							// Transformador: convierte cada registro en UserRoleAssociationExtended
							urds -> {
								// List.of yields an immutable list, which is why the merge
								// function copies into a new ArrayList instead of adding to the
								// existing list.
								List<ServiceDTO> services = urds.getService() != null
										? List.of(new ServiceDTO(urds.getService().getIdentifier(),
												urds.getService().getCode(), urds.getService().getDescription(),
												new ArrayList<>()))
										: new ArrayList<>();

								return new UserRoleAssociationExtended(
										urds.getRole() != null ? urds.getRole().getName() : null,
										urds.getRole() != null ? urds.getRole().getDescription() : null,
										urds.getDestination() != null ? urds.getDestination().getName() : null,
										urds.getDestination() != null ? urds.getDestination().getIdentifier() : null,
										urds.getDestinationFather() != null ? urds.getDestinationFather().getName()
												: null,
										urds.getDestinationFather() != null
												? urds.getDestinationFather().getIdentifier()
												: null,
										services, urds.getRole().isDestinationAppliedRole(),
										urds.getRole().isServiceRole(), urds.getRole().isCompanyRole(),
										urds.getRole().isOtherRole());
							},

							// Función de mezcla: combina servicios si hay múltiples registros con la misma
							// clave
							(existing, incoming) -> {
								List<ServiceDTO> mergedServices = new ArrayList<>(existing.getServices());
								mergedServices.addAll(incoming.getServices());
								existing.setServices(mergedServices);
								return existing;
							}));

			user.getExtendedRoles().addAll(groupedRoles.values());
		}
		return user;
	}

	/**
	 * Each failure answers 404. Services are allowed only for a role flagged as a service role,
	 * and a destination only for a role flagged as destination-applied; a role-only association
	 * passes whatever the flags are.
	 */
	private void validateUserRoleAssociation(UserRoleAssociation userRoleAssociation) {
		Role role = roleRepository.findByName(userRoleAssociation.getRoleName());
		if (!StringUtils.hasText(userRoleAssociation.getRoleName()) || role == null) {
			throw new RestException(ROLE_NAME + userRoleAssociation.getRoleName() + NOT_EXIST, 404);
		}

		if (!CollectionUtils.isEmpty(userRoleAssociation.getServices())) {
			if (!role.isServiceRole()) {
				throw new RestException("Role " + userRoleAssociation.getRoleName() + " is not a PID service role",
						404);
			}
		}

		if (StringUtils.hasText(userRoleAssociation.getDestinationIdentifier())) {
			if (!role.isDestinationAppliedRole()) {
				throw new RestException(
						"Role " + userRoleAssociation.getRoleName() + " is not a destination applied role", 404);
			}

		}
	}

	/**
	 * Gives 400 when the repository counts no link between this destination identifier and service
	 * identifier.
	 */
	private void validateDestinationService(String destinationIdentifier, String serviceIdentifier) {
		if (destinationServiceRepository.countByDestinationAndService(destinationIdentifier,
				serviceIdentifier) == 0) {
			throw new RestException(
					"Destination " + destinationIdentifier + " doesnt have service " + serviceIdentifier + " available",
					400);
		}
	}

	/**
	 * Chooses one of four count queries depending on whether service and destination are set,
	 * always restricted to the role id and user id. The father destination is not part of the
	 * comparison. Any count above zero gives 400.
	 */
	private void checkRelationExists(UserRoleDestinationService urds) {
		long count = 0;

		if (urds.getService() != null && urds.getDestination() != null) {
			count = userRoleDestinationServiceRepository.countByDestinationIdAndServiceIdentifierAndRoleIdAndUserId(
					urds.getDestination().getId(), urds.getService().getIdentifier(), urds.getRole().getId(),
					urds.getUser().getUserId());
		} else if (urds.getDestination() == null && urds.getService() != null) {
			count = userRoleDestinationServiceRepository.countByServiceIdentifierAndRoleIdAndUserId(
					urds.getService().getIdentifier(), urds.getRole().getId(), urds.getUser().getUserId());
		} else if (urds.getDestination() != null && urds.getService() == null) {
			count = userRoleDestinationServiceRepository.countByDestinationIdAndRoleIdAndUserId(
					urds.getDestination().getId(), urds.getRole().getId(), urds.getUser().getUserId());
		} else {
			count = userRoleDestinationServiceRepository.countByRoleIdAndUserId(urds.getRole().getId(),
					urds.getUser().getUserId());
		}

		if (count > 0) {
			throw new RestException("User role relationship already exists", 400);
		}
	}

	/**
	 * A null filter object becomes an empty one. page is passed unchanged to PageRequest, which
	 * counts from 0, while the wrapper reports page + 1.
	 */
	@Override
	public UsersWrapper getFilteredUsers(
			UsersRequestDTO filters,
			Integer page,
			Integer size,
			String sortBy) {

		if (filters == null) {
			filters = new UsersRequestDTO();
		}

		// The default covers all three type predicates, so the role-type filter always joins
		// associations and sets distinct, even when the caller asked for nothing.
		if (filters.getRolesType() == null || filters.getRolesType().isEmpty()) {
			ArrayList<String> rolesType = new ArrayList<>();
			rolesType.add("common");
			rolesType.add("service");
			rolesType.add("destination");
			filters.setRolesType(rolesType);
		}

		// Each specification builds its own join on userRoles, so separate conditions can be met
		// by different rows. For example, roleName R with destination D matches a user holding (R,
		// D1) and (R2, D).
		Specification<User> spec = Specification
				.where(hasUsername(filters.getUsername()))
				.and(hasActive(filters.getActive()))
				.and(hasRoleName(filters.getRoleName()))
				.and(hasDestinationIdentifier(filters.getDestinationIdentifier()))
				.and(hasServicesIn(filters.getServices()))
				.and(hasSearch(filters.getSearch()))
				.and(hasRoleType(filters.getRolesType()))
				.and(hasExtraField("role", "userApplicationSegittur"));

		// Add filter to only show users with roles if requested
		if (Boolean.TRUE.equals(filters.getOnlyUsersWithRoles())) {
			spec = spec.and(hasUserRoles());
		}

		// "nameAsc" and "nameDesc" are matched ignoring case; any other value, null included,
		// sorts ascending by userId.
		Sort sort = "nameAsc".equalsIgnoreCase(sortBy)
				? Sort.by(Sort.Direction.ASC, "userId")
				: "nameDesc".equalsIgnoreCase(sortBy)
						? Sort.by(Sort.Direction.DESC, "userId")
						: Sort.by("userId");

		Page<User> pagedUsers = userRepository.findAll(spec, PageRequest.of(page, size, sort));
		return toWrapper(pagedUsers);
	}

	/**
	 * The inner join drops users with no association rows, and distinct keeps a user from
	 * appearing once per row.
	 */
	private Specification<User> hasUserRoles() {
		return (root, query, cb) -> {
			// A user has roles if they have at least one entry in userRoles
			query.distinct(true);
			root.join(USER_ROLES, JoinType.INNER);
			return cb.conjunction(); // Return true predicate
		};
	}

	/**
	 * The left join keeps users without associations, and these always match through the null-id
	 * predicate. Type strings are compared ignoring case, and unknown ones add nothing. If no type
	 * is recognised, the inner or() has no terms and is false, so only users without roles remain.
	 */
	private Specification<User> hasRoleType(List<String> roleTypes) {
		return (root, query, cb) -> {
			if (roleTypes == null || roleTypes.isEmpty()) {
				return cb.conjunction();
			}

			// Create joins for this condition
			Join<User, UserRoleDestinationService> userRoleJoin = root.join(USER_ROLES, JoinType.LEFT);
			Join<UserRoleDestinationService, Role> roleJoin = userRoleJoin.join("role", JoinType.LEFT);
			query.distinct(true);

			// Build OR predicate for all requested role types
			List<Predicate> predicates = new ArrayList<>();
			for (String roleType : roleTypes) {
				if ("destination".equalsIgnoreCase(roleType)) {
					predicates.add(cb.equal(roleJoin.get("destinationAppliedRole"), true));
				} else if ("service".equalsIgnoreCase(roleType)) {
					predicates.add(cb.equal(roleJoin.get("serviceRole"), true));
				} else if ("common".equalsIgnoreCase(roleType)) {
					// Common role = role that is NOT service NOT destination
					predicates.add(cb.and(
							cb.equal(roleJoin.get("serviceRole"), false),
							cb.equal(roleJoin.get("destinationAppliedRole"), false)));
				}
			}

			// Users without roles also match
			Predicate noRolesPredicate = cb.isNull(userRoleJoin.get("id"));
			return cb.or(noRolesPredicate,
					cb.or(predicates.toArray(new Predicate[0])));
		};
	}

	/**
	 * Inner-joins userRoles to keep only users with association rows; unlike hasUserRoles it does
	 * not set distinct.
	 */
	private Specification<User> hasAssignedRoles() {
		return (root, query, cb) -> {
			root.join(USER_ROLES, JoinType.INNER);
			return cb.conjunction();
		};
	}

	/**
	 * Case-insensitive substring match on fullName or email. Because the text goes into a LIKE
	 * pattern, any % or _ in it also acts as a wildcard.
	 */
	private Specification<User> hasSearch(String search) {
		return (root, query, cb) -> {
			if (!StringUtils.hasText(search)) {
				return cb.conjunction();
			}
			String likeSearch = "%" + search.toLowerCase() + "%";
			return cb.or(
					cb.like(cb.lower(root.get("fullName")), likeSearch),
					cb.like(cb.lower(root.get("email")), likeSearch));
		};
	}

	/**
	 * Case-insensitive substring match on userId, so "ana" matches "mariana".
	 */
	private Specification<User> hasUsername(String username) {
		return (root, query, cb) -> {
			if (!StringUtils.hasText(username)) {
				return cb.conjunction();
			}
			return cb.like(cb.lower(root.get("userId")), "%" + username.toLowerCase() + "%");
		};
	}

	/**
	 * null means no condition; true or false must equal the stored active flag.
	 */
	private Specification<User> hasActive(Boolean active) {
		return (root, query, cb) -> {
			if (active == null) {
				return cb.conjunction();
			}
			return cb.equal(root.get("active"), active);
		};
	}

	/**
	 * Exact match on the role name of any association row, with distinct to remove duplicate
	 * users.
	 */
	private Specification<User> hasRoleName(String roleName) {
		return (root, query, cb) -> {
			if (!StringUtils.hasText(roleName)) {
				return cb.conjunction();
			}
			Join<User, UserRoleDestinationService> userRoleJoin = root.join(USER_ROLES, JoinType.LEFT);
			Join<UserRoleDestinationService, Role> roleJoin = userRoleJoin.join("role", JoinType.LEFT);
			query.distinct(true);
			return cb.equal(roleJoin.get("name"), roleName);
		};
	}

	/**
	 * Exact match on the destination identifier of any association row.
	 */
	private Specification<User> hasDestinationIdentifier(String destinationIdentifier) {
		return (root, query, cb) -> {
			if (!StringUtils.hasText(destinationIdentifier)) {
				return cb.conjunction();
			}

			// Create fresh joins for this condition
			Join<User, UserRoleDestinationService> userRoleJoin = root.join(USER_ROLES, JoinType.LEFT);
			Join<UserRoleDestinationService, Destination> destinationJoin = userRoleJoin.join("destination",
					JoinType.LEFT);
			query.distinct(true);
			return cb.equal(destinationJoin.get("identifier"), destinationIdentifier);
		};
	}

	private Specification<User> hasServicesIn(List<String> services) {
		return (root, query, cb) -> {
			if (services == null || services.isEmpty()) {
				return cb.conjunction();
			}

			// Create fresh joins for this condition
			Join<User, UserRoleDestinationService> userRoleJoin = root.join(USER_ROLES, JoinType.LEFT);
			Join<UserRoleDestinationService, com.qualadex.onesait.segittur.model.Service> serviceJoin = userRoleJoin
					.join("service", JoinType.LEFT);
			query.distinct(true);

			// Starts from an always-false disjunction and ORs in each identifier, so [S1, S2]
			// becomes false OR S1 OR S2.
			Predicate orPredicate = cb.disjunction();
			for (String svc : services) {
				orPredicate = cb.or(orPredicate, cb.equal(serviceJoin.get("identifier"), svc));
			}
			return orPredicate;
		};
	}

	/**
	 * Calls the database's JSON_EXTRACT and JSON_UNQUOTE functions on the extraFields column; key
	 * "role" gives the path $."role". Rows where the key is missing yield null and don't match.
	 */
	private Specification<User> hasExtraField(String key, String expectedValue) {
		return (root, query, cb) -> {
			if (key == null || expectedValue == null) {
				return cb.conjunction();
			}

			Expression<String> jsonExtract = cb.function(
					"JSON_UNQUOTE", String.class,
					cb.function("JSON_EXTRACT", String.class,
							root.get("extraFields"),
							cb.literal("$.\"" + key + "\"")));

			return cb.equal(jsonExtract, expectedValue);
		};
	}

	/**
	 * Replaces line feeds, carriage returns and tabs with spaces and trims the result, so a value
	 * prints on one log line; null becomes the text "null".
	 */
	private String sanitizeForLog(String input) {
		if (input == null) {
			return "null";
		}
		return input.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ').trim();
	}
}

/*
 * Spring Data JPA access to assignments that link a user and a role to an optional service and an
 * optional destination. A null service or destination column marks a broader scope, so the count
 * queries each test one exact scope combination. The derived finders match by user, role, service
 * and destination ids, and the two search queries filter by an optional username fragment,
 * destination identifier and active flag. Both bulk deletes run in their own transaction, and only
 * the role-based one clears the security cache.
 */
package com.qualadex.onesait.segittur.repositories;

import com.qualadex.onesait.segittur.model.UserRoleDestinationService;

import jakarta.transaction.Transactional;

import java.util.List;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface UserRoleDestinationServiceRepository extends JpaRepository<UserRoleDestinationService, String> {
	/**
	 * Bulk JPQL delete of every assignment whose role has the given name, returning the number of
	 * rows removed. Evicting all entries of securityByUsernameAndService keeps cached permission
	 * lookups from outliving the deleted rows. As a bulk statement it bypasses entity lifecycle
	 * callbacks and cascades.
	 */
	@Transactional
	@Modifying
	@Query("delete from UserRoleDestinationService urds where urds.role.name= :roleName")
	@CacheEvict(value = "securityByUsernameAndService", allEntries = true)
	int deleteByRoleName(@Param("roleName") String roleName);

	/* Count destination assignments */
	@Query("select count(o) from UserRoleDestinationService o where o.destination.id= :destinationId AND o.service.identifier= :serviceIdentifier AND o.role.id= :roleId AND o.user.userId= :username")
	long countByDestinationIdAndServiceIdentifierAndRoleIdAndUserId(@Param("destinationId") String destinationId,
			@Param("serviceIdentifier") String serviceIdentifier, @Param("roleId") String roleId,
			@Param("username") String username);

	/**
	 * Matches only assignments with no destination, so a row for the same service, role and user
	 * that is tied to a destination is not counted. Used alongside the other counts, this lets
	 * callers check each scope level on its own.
	 */
	@Query("select count(o) from UserRoleDestinationService o where o.destination is null AND o.service.identifier= :serviceIdentifier AND o.role.id= :roleId AND o.user.userId= :username")
	long countByServiceIdentifierAndRoleIdAndUserId(@Param("serviceIdentifier") String serviceIdentifier,
			@Param("roleId") String roleId, @Param("username") String username);

	// destination is null y service is null y role, username
	@Query("select count(o) from UserRoleDestinationService o where o.destination is null AND o.service is null AND o.role.id= :roleId AND o.user.userId= :username")
	long countByRoleIdAndUserId(@Param("roleId") String roleId, @Param("username") String username);

	// destinationId, service is null, roleId, username
	@Query("select count(o) from UserRoleDestinationService o where o.destination.id = :destinationId AND o.service is null AND o.role.id = :roleId AND o.user.userId = :username")
	long countByDestinationIdAndRoleIdAndUserId(@Param("destinationId") String destinationId,
			@Param("roleId") String roleId, @Param("username") String username);
	
	/**
	 * The inner joins on user, role and service drop rows whose service is null. The left join
	 * keeps rows without a destination unless destinationIdentifier is given. A null username or
	 * destinationIdentifier turns that filter off; otherwise the username matches as a
	 * case-insensitive substring, so ana finds Mariana. Sorting and page size come from the
	 * Pageable.
	 */
	@Query("SELECT urds FROM UserRoleDestinationService urds " +
	           "JOIN urds.user u " +
	           "JOIN urds.role r " +
	           "JOIN urds.service s " +
	           "LEFT JOIN urds.destination d " +
	           "WHERE (:username IS NULL OR LOWER(u.userId) LIKE LOWER(CONCAT('%', :username, '%'))) " +
	           "AND (:destinationIdentifier IS NULL OR d.identifier = :destinationIdentifier) ")
	Page<UserRoleDestinationService> findFilteredUsers(
	        @Param("username") String username,
	        @Param("destinationIdentifier") String destinationIdentifier,
	        Pageable pageable);

	// user, service, destination
	List<UserRoleDestinationService> findByUserUserIdAndServiceIdAndDestinationId(String userId, String serviceId,
			String destinationId);

	// user, service
	List<UserRoleDestinationService> findByUserUserIdAndServiceId(String userId, String serviceId);

	// user, destination
	List<UserRoleDestinationService> findByUserUserIdAndDestinationId(String userId, String destinationId);

	// user only
	List<UserRoleDestinationService> findByUserUserId(String userId);

	// user, role, service, destination
	List<UserRoleDestinationService> findByUserUserIdAndRoleIdAndServiceIdAndDestinationId(String userId, String roleId,
			String serviceId, String destinationId);

	// user, role, service
	List<UserRoleDestinationService> findByUserUserIdAndRoleIdAndServiceId(String userId, String roleId,
			String serviceId);

	// user, role, destination
	List<UserRoleDestinationService> findByUserUserIdAndRoleIdAndDestinationId(String userId, String roleId,
			String destinationId);

	// user and role only
	List<UserRoleDestinationService> findByUserUserIdAndRoleId(String userId, String roleId);

	/**
	 * Deletes assignments by destination and service identifiers rather than ids, and returns how
	 * many rows were removed. Rows with a null destination or service never match.
	 */
	@Modifying
	@Transactional
	@Query("DELETE FROM UserRoleDestinationService urds WHERE urds.destination.identifier "
			+ "= :destinationIdentifier AND urds.service.identifier = :serviceIdentifier")
	int deleteByDestinationIdentifierAndServiceIdentifier(@Param("destinationIdentifier") String destinationIdentifier,
			@Param("serviceIdentifier") String serviceIdentifier);
	
	/**
	 * Unlike findFilteredUsers, the left joins on role and service keep assignments that lack
	 * them, but the destination must be non-null and in the given list. A null username or
	 * isActive disables that filter, and the result is not paged.
	 */
	@Query("SELECT urds FROM UserRoleDestinationService urds " +
		    "JOIN urds.user u " +
		    "LEFT JOIN urds.role r " +
		    "LEFT JOIN urds.service s " +
		    "WHERE urds.destination.identifier IN :destinationIdentifiers " +
		    "AND (:username IS NULL OR LOWER(u.userId) LIKE LOWER(CONCAT('%', :username, '%'))) " +
		    "AND (:isActive IS NULL OR u.active = :isActive)")
		List<UserRoleDestinationService> findFilteredUsersByDestinations(@Param("destinationIdentifiers") List<String> destinationIdentifiers,
		                                                        @Param("username") String username,
		                                                        @Param("isActive") Boolean isActive);
}

/*
 * Spring Data JPA repository for ServiceRole, the grant of a service to a role. It lists grants by
 * service, deletes them by role name and checks whether a given grant exists.
 */
package com.qualadex.onesait.segittur.repositories;

import com.qualadex.onesait.segittur.model.ServiceRole;

import jakarta.transaction.Transactional;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ServiceRoleRepository extends JpaRepository<ServiceRole, String> {

    /**
     * Lists the grants of one service, matched by service identifier.
     */
    @Query("select sr from ServiceRole sr where sr.service.identifier= :serviceIdentifier")
    List<ServiceRole> findByService(@Param("serviceIdentifier") String serviceIdentifier);

    /**
     * Removes every grant of the named role and returns the number removed.
     */
    @Transactional
    @Modifying
    @Query("delete from ServiceRole sr where sr.role.name= :roleName")
    int deleteByRoleName(@Param("roleName") String roleName);

    /**
     * Returns true when the role holds at least one grant for the service identifier.
     */
    @Query("SELECT COUNT(sr) > 0 FROM ServiceRole sr WHERE sr.role.name = :roleName AND sr.service.identifier = :serviceId")
    boolean existsByRoleNameAndServiceIdentifier(@Param("roleName") String roleName,
                                                  @Param("serviceId") String serviceId);

}

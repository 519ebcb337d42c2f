/*
 * Spring Data JPA repository for Role. It reads the services granted to a role through
 * ServiceRole, deletes roles and service grants by role name, and selects roles by combinations of
 * their boolean category flags.
 */
package com.qualadex.onesait.segittur.repositories;

import com.qualadex.onesait.segittur.model.Role;
import com.qualadex.onesait.segittur.model.Service;

import jakarta.transaction.Transactional;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface RoleRepository extends JpaRepository<Role, String> {

    /**
     * Selects the services granted to a role, matched by role id.
     */
    @Query("select sr.service from ServiceRole sr where sr.role.id= :roleId")
    List<Service> getServicesForRole(@Param("roleId") String roleId);

    /**
     * Deletes roles by name and returns the count of roles removed.
     */
    @Transactional
    @Modifying
    @Query("delete from Role sr where sr.name= :roleName")
    int deleteByRoleName(@Param("roleName") String roleName);

    /**
     * Derived query that returns roles with destinationAppliedRole, companyRole and otherRole all
     * false.
     */
    List<Role> findByDestinationAppliedRoleFalseAndCompanyRoleFalseAndOtherRoleFalse();

    List<Role> findByDestinationAppliedRoleTrueAndCompanyRoleFalseAndOtherRoleFalse();

    /**
     * This query repeats the previous filter and also requires serviceRole to be false.
     */
    List<Role> findByServiceRoleFalseAndDestinationAppliedRoleTrueAndCompanyRoleFalseAndOtherRoleFalse();
    
    List<Role> findByCompanyRoleTrue();

    /**
     * Returns roles that are only otherRole, with the serviceRole, destinationAppliedRole and
     * companyRole flags all false.
     */
    List<Role> findByServiceRoleFalseAndDestinationAppliedRoleFalseAndCompanyRoleFalseAndOtherRoleTrue();

    Role findByName(String name);

    @Modifying
    @Query("DELETE FROM ServiceRole sr WHERE sr.role.name = :roleName AND sr.service.identifier NOT IN :services")
    void deleteServiceRoleNotPresentByName(@Param("roleName") String roleName, @Param("services") List<String> services);

}

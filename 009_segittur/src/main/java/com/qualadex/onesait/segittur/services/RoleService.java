/*
 * Declares role management: listing every role, roles of one kind or roles of one service,
 * creating, updating and deleting roles by name, and collecting the roles that apply to one
 * destination; RoleServiceImpl implements it.
 */
package com.qualadex.onesait.segittur.services;

import com.qualadex.onesait.segittur.dto.Role;
import com.qualadex.onesait.segittur.dto.RolesDestination;

import java.util.List;

public interface RoleService {
    List<Role> getRoles();

    List<Role> getRoles(String serviceIdentifier);

    List<Role> getPidRoles();

    List<Role> getCompanyRoles();

    List<Role> getOtherRoles();

    List<Role> getDestinationAppliedRoles();

    Role create(Role role);

    Role update(Role role, String roleName);

    void delete(String roleName);

    RolesDestination getRolesDestinationByDestinationIdentifier(String destinationIdentifier);
}

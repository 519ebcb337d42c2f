/*
 * Declares user operations keyed by an identifier: reading a user with details, assigning,
 * removing and listing role associations, finding a user by email, deleting a user, switching
 * status, updating, and a filtered, paged and sorted listing.
 */
package com.qualadex.onesait.segittur.services;

import com.qualadex.onesait.segittur.dto.User;
import com.qualadex.onesait.segittur.dto.UserCreate;
import com.qualadex.onesait.segittur.dto.UserExtended;
import com.qualadex.onesait.segittur.dto.UserRoleAssociation;
import com.qualadex.onesait.segittur.dto.UsersRequestDTO;
import com.qualadex.onesait.segittur.dto.UsersWrapper;

import java.util.List;

public interface UserService {
    UserExtended user(String identifier);

    void createUserRoleAssociation(String identifier, List<UserRoleAssociation> assignRolesUserRequestDto);

    void deleteUserRoleAssociation(String identifier, String roleName, String service, String destination);

    /**
     * SecurityServiceImpl calls this with a username and reads the role name, services and
     * destination identifier of each association.
     */
    List<UserRoleAssociation> roles(String identifier);

    User getUserByEmail(String email);

    void deleteUser(String identifier);

    void updateUserStatus(String identifier, boolean status);

    void updateUser(UserCreate user);

	UsersWrapper getFilteredUsers(UsersRequestDTO filter,
			Integer page, Integer size, String sort);
}

/*
 * Declares two operations on a user's role associations, both keyed by username: one takes a list
 * of the original associations and the other removes them all.
 */
package com.qualadex.onesait.segittur.services;

import com.qualadex.onesait.segittur.dto.UserRoleAssociation;

import java.util.List;

public interface UserRoleService {
    void compensateUserRoleAssociations(String username, List<UserRoleAssociation> originalRoles);
    void deleteAllUserRoleAssociations(String username);
}

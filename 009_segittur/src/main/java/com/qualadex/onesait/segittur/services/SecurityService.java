/*
 * Declares the lookup of the roles a user holds for one service, returned as SecurityRole groups.
 */
package com.qualadex.onesait.segittur.services;

import com.qualadex.onesait.segittur.dto.SecurityRole;

import java.util.List;

public interface SecurityService {
    List<SecurityRole> securityRoles(String username, String serviceIdentifier);
}

/*
 * Flattened view of one user role: role name and description, its destination and that
 * destination's parent, the role's services, and four kind flags.
 */
package com.qualadex.onesait.segittur.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonInclude(Include.NON_EMPTY)
public class UserRoleAssociationExtended {

    private String roleName;
    private String roleDescription;
    private String destinationName;
    private String destinationIdentifier;
    private String destinationFatherName;
    private String destinationFatherIdentifier;
    /**
     * Starts empty so callers can add to it without a null check; NON_EMPTY leaves the empty list
     * out of JSON.
     */
    private List<ServiceDTO> services = new ArrayList<>();
    private boolean isDestinationRole;
    private boolean isServiceRole;
    private boolean isCompanyRole;
    private boolean isOtherRole;

}

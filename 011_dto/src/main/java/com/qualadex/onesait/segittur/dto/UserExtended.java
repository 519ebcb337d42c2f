/*
 * Extends User so that its JSON shows the extended role associations under the "roles" key in
 * place of the inherited list.
 */
package com.qualadex.onesait.segittur.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
@Data
public class UserExtended extends User {

    private List<UserRoleAssociationExtended> extendedRoles = new ArrayList<>();

    /**
     * Hidden from Jackson so the inherited list does not clash with the extended list that claims
     * "roles".
     */
    @JsonIgnore
    @Override
    public List<UserRoleAssociation> getRoles() {
        return super.getRoles();
    }

    @JsonProperty("roles")
    public List<UserRoleAssociationExtended> getExtendedRoles() {
        return this.extendedRoles;
    }

}

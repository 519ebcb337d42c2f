/*
 * Implements RoleConverter by copying id, name, description and the four role-kind flags field by
 * field between the model Role and dto.Role. The model is filled through setters and the DTO
 * through its builder.
 */
package com.qualadex.onesait.segittur.converter;

import com.qualadex.onesait.segittur.model.Role;

import org.springframework.stereotype.Component;

@Component
public class RoleConverterImpl implements RoleConverter {

    @Override
    public Role roleToRole(com.qualadex.onesait.segittur.dto.Role roleDTO) {
        // Null in gives null out in both directions, and a null field is copied as null rather
        // than skipped.
        if ( roleDTO == null ) {
            return null;
        }

        Role role = new Role();

        role.setId( roleDTO.getId() );
        role.setName( roleDTO.getName() );
        role.setServiceRole( roleDTO.isServiceRole() );
        role.setDestinationAppliedRole( roleDTO.isDestinationAppliedRole() );
        role.setCompanyRole( roleDTO.isCompanyRole() );
        role.setOtherRole( roleDTO.isOtherRole() );
        role.setDescription( roleDTO.getDescription() );

        return role;
    }

    @Override
    public com.qualadex.onesait.segittur.dto.Role roleToRoleDto(Role role) {
        if ( role == null ) {
            return null;
        }

        com.qualadex.onesait.segittur.dto.Role.RoleBuilder<?, ?> roleDtoBuilder = com.qualadex.onesait.segittur.dto.Role.builder();

        roleDtoBuilder.id( role.getId() );
        roleDtoBuilder.name( role.getName() );
        roleDtoBuilder.serviceRole( role.isServiceRole() );
        roleDtoBuilder.destinationAppliedRole( role.isDestinationAppliedRole() );
        roleDtoBuilder.companyRole( role.isCompanyRole() );
        roleDtoBuilder.otherRole( role.isOtherRole() );
        roleDtoBuilder.description( role.getDescription() );

        // Both directions carry the same seven fields, so a model-to-DTO-to-model round trip keeps
        // every value copied here.
        return roleDtoBuilder.build();
    }
}

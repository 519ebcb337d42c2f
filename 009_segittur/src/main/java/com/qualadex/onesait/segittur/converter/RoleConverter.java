/*
 * Declares the MapStruct mapper between the model Role and dto.Role. INSTANCE comes from
 * Mappers.getMapper, which loads the implementing class with the Impl suffix, RoleConverterImpl.
 */
package com.qualadex.onesait.segittur.converter;

import com.qualadex.onesait.segittur.model.Role;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper(componentModel = "spring")
public interface RoleConverter {
	 RoleConverter INSTANCE = Mappers.getMapper(RoleConverter.class);
	 Role roleToRole(com.qualadex.onesait.segittur.dto.Role roleDto);
	 com.qualadex.onesait.segittur.dto.Role roleToRoleDto(Role role);
}

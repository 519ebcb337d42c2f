/*
 * Declares the MapStruct mappings between the user model and its DTOs. They read a stored user
 * into User or UserExtended, create a user from UserCreate, turn UserCreate into UserUpdate and
 * build a model user from UserUpdate. The model keeps first and last name in one fullName joined
 * by a slash; the read mappings split it and the write mappings join it. mapRole is the single
 * hand-written helper and resolves a role name to a PlatformRole.
 */
package com.qualadex.onesait.segittur.converter;

import com.qualadex.onesait.segittur.dto.User;
import com.qualadex.onesait.segittur.dto.UserCreate;
import com.qualadex.onesait.segittur.dto.UserExtended;
import com.qualadex.onesait.segittur.dto.UserUpdate;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

@Mapper(componentModel = "spring")
public interface UserConverter {
	
	 UserConverter INSTANCE = Mappers.getMapper(UserConverter.class);
	
	/**
	 * fullName must be non-null, because contains is called on it directly. Splitting with limit
	 * -1 keeps empty trailing parts, and only the first two parts are used: "Ana/Ruiz/Gil" gives
	 * name "Ana" and lastName "Ruiz". updatedAt is stamped with the current time instead of coming
	 * from the entity.
	 */
	@Mappings({
		@Mapping(target = "username", source = "user.userId"),
		@Mapping(target = "name", expression = "java(user.getFullName().contains(\"/\") ?  user.getFullName().split(\"/\", -1)[0] : user.getFullName())"),
		@Mapping(target = "lastName", expression = "java(user.getFullName().contains(\"/\") ?  user.getFullName().split(\"/\", -1)[1] : null)"),
		@Mapping(target = "updatedAt", expression = "java(new java.util.Date())"),
	})
	User convertUserToUserDto(com.qualadex.onesait.segittur.model.User user);
	
	/**
	 * Uses the same name split as the mapping above, but updatedAt comes from the entity because
	 * no expression overrides it.
	 */
	@Mappings({
		@Mapping(target = "username", source = "user.userId"),
		@Mapping(target = "name", expression = "java(user.getFullName().contains(\"/\") ?  user.getFullName().split(\"/\", -1)[0] : user.getFullName())"),
		@Mapping(target = "lastName", expression = "java(user.getFullName().contains(\"/\") ?  user.getFullName().split(\"/\", -1)[1] : null)"),
	})
	UserExtended convertUserToUserExtendedDto(com.qualadex.onesait.segittur.model.User user);
	
	
	/**
	 * Builds a new user with the ROLE_USER role. fullName joins name and lastName with a slash,
	 * the form the read mappings split, or is the name alone without a lastName. Status, avatar
	 * and audit fields are left unset.
	 */
	@Mappings({
		@Mapping(target = "active", ignore = true),
		@Mapping(target = "avatar", ignore = true),
		@Mapping(target = "createdAt", ignore = true),
		@Mapping(target = "dateDeleted", ignore = true),
		@Mapping(target = "extraFields", ignore = true),
		@Mapping(target = "updatedAt", ignore = true),
		@Mapping(target = "userId", source = "user.username"),
		@Mapping(target = "fullName", expression = "java(user.getLastName() != null ? user.getName() + \"/\" + user.getLastName() : user.getName() )"),
		@Mapping(target = "role", expression = "java( new com.qualadex.onesait.segittur.model.PlatformRole(com.qualadex.onesait.segittur.model.PlatformRole.Type.ROLE_USER) )"),

	})
	com.qualadex.onesait.segittur.model.User convertUserCreateToUser(UserCreate user);
	
	/**
	 * Prepares an update payload from a creation request. email becomes mail and the name parts
	 * are joined with a slash. The role is the plain string ROLE_USER rather than a PlatformRole.
	 */
	@Mappings({
	 	@Mapping(
	                target = "username",
	                source = "userCreate.username"
	        ),
	        @Mapping(
	                target = "mail",
	                source = "userCreate.email"
	        ),
	        @Mapping(
	                target = "fullName",
	                expression = "java(userCreate.getLastName() != null ? userCreate.getName() + \"/\" + userCreate.getLastName() : userCreate.getName())"
	        ),
	        @Mapping(
	                target = "role",
	                expression = "java(\"ROLE_USER\")"
	        )
	})
	UserUpdate userCreatetoUserUpdate(UserCreate userCreate);

	
	/**
	 * Builds a new model user from an update payload. fullName is taken as already joined, and the
	 * role string goes through mapRole, so an unknown name throws.
	 */
	@Mappings({
	        @Mapping(
	        		target = "userId",
	        		source = "userUpdate.username"
	        ),
	        @Mapping(
	        		target = "email",
	        		source = "userUpdate.mail"
	        ),
	        @Mapping(
	        		target = "fullName",
	        		source = "userUpdate.fullName"
	        ),
	        @Mapping(
	        		target = "extraFields",
	        		source = "userUpdate.extraFields"
	        ),
	        @Mapping(target = "role", expression = "java(mapRole(userUpdate.getRole()))")
	})
	com.qualadex.onesait.segittur.model.User userUpdateUserToUser(UserUpdate userUpdate);

	// Método personalizado para mapear el String a un objeto PlatformRole
	default com.qualadex.onesait.segittur.model.PlatformRole mapRole(String roleName) {
	    // A null or empty role name falls back to ROLE_USER instead of failing.
	    if (roleName == null || roleName.isEmpty()) {
	        return new com.qualadex.onesait.segittur.model.PlatformRole(com.qualadex.onesait.segittur.model.PlatformRole.Type.ROLE_USER);
	    }
	    try {
	        // valueOf needs the exact constant name with matching case, so "role_user" is
	        // rejected.
	        com.qualadex.onesait.segittur.model.PlatformRole.Type roleType = com.qualadex.onesait.segittur.model.PlatformRole.Type.valueOf(roleName);
	        return new com.qualadex.onesait.segittur.model.PlatformRole(roleType);
	    } catch (IllegalArgumentException e) {
	        // The IllegalArgumentException from valueOf is replaced by a RuntimeException that
	        // names the bad value and does not keep the original as its cause.
	        throw new RuntimeException("Invalid role name: " + roleName);  // Lanza una excepción si el rol no es válido
	    }
	}
}

/*
 * Implements UserConverter with each mapping written out field by field, and each method returns
 * null for null input. Reads from the model split fullName into name and lastName, and writes join
 * them with a slash. The role is set to ROLE_USER on creation and resolved through the interface's
 * mapRole on update.
 */
package com.qualadex.onesait.segittur.converter;

import com.qualadex.onesait.segittur.dto.User;
import com.qualadex.onesait.segittur.dto.UserCreate;
import com.qualadex.onesait.segittur.dto.UserExtended;
import com.qualadex.onesait.segittur.dto.UserUpdate;

import java.util.Date;

import org.springframework.stereotype.Component;

@Component
public class UserConverterImpl implements UserConverter {

    @Override
    public User convertUserToUserDto(com.qualadex.onesait.segittur.model.User user) {
        if ( user == null ) {
            return null;
        }

        User userDto = new User();

        // The model's userId becomes the DTO's username, and the password is not carried into the
        // read DTO.
        userDto.setUsername( user.getUserId() );
        userDto.setEmail( user.getEmail() );
        userDto.setActive( user.isActive() );
        userDto.setExtraFields( user.getExtraFields() );
        userDto.setCreatedAt( user.getCreatedAt() );
        // Name is the text before the first slash of fullName and lastName the text after it.
        // "First/Last" gives "First" and "Last", "First/" gives "First" and "", while "First"
        // gives "First" and null.
        userDto.setName( user.getFullName().contains("/") ?  user.getFullName().split("/", -1)[0] : user.getFullName() );
        userDto.setLastName( user.getFullName().contains("/") ?  user.getFullName().split("/", -1)[1] : null );
        // updatedAt reports the moment of conversion, not the stored update time, so two
        // conversions of the same user differ here.
        userDto.setUpdatedAt( new Date() );

        return userDto;
    }

    @Override
    public UserExtended convertUserToUserExtendedDto(com.qualadex.onesait.segittur.model.User user) {
        if ( user == null ) {
            return null;
        }

        UserExtended userExtended = new UserExtended();

        userExtended.setUsername( user.getUserId() );
        userExtended.setEmail( user.getEmail() );
        userExtended.setActive( user.isActive() );
        userExtended.setExtraFields( user.getExtraFields() );
        userExtended.setCreatedAt( user.getCreatedAt() );
        // Unlike convertUserToUserDto, the stored updatedAt is kept.
        userExtended.setUpdatedAt( user.getUpdatedAt() );
        // Same split as in convertUserToUserDto; a null fullName throws NullPointerException.
        userExtended.setName( user.getFullName().contains("/") ?  user.getFullName().split("/", -1)[0] : user.getFullName() );
        userExtended.setLastName( user.getFullName().contains("/") ?  user.getFullName().split("/", -1)[1] : null );

        return userExtended;
    }

    @Override
    public com.qualadex.onesait.segittur.model.User convertUserCreateToUser(UserCreate user) {
        if ( user == null ) {
            return null;
        }

        com.qualadex.onesait.segittur.model.User userEntity = new com.qualadex.onesait.segittur.model.User();

        userEntity.setUserId( user.getUsername() );
        userEntity.setEmail( user.getEmail() );
        // The password is copied only in this creation mapping; no other method here sets it.
        userEntity.setPassword( user.getPassword() );
        // Joined with a slash so the read mappings can split it back into name and lastName; without
        // a lastName the name stands alone.
        userEntity.setFullName( user.getLastName() != null ? user.getName() + "/" + user.getLastName() : user.getName() );
        // Every created user gets ROLE_USER, whatever the request holds.
        userEntity.setRole( new com.qualadex.onesait.segittur.model.PlatformRole(com.qualadex.onesait.segittur.model.PlatformRole.Type.ROLE_USER) );

        return userEntity;
    }

    @Override
    public UserUpdate userCreatetoUserUpdate(UserCreate userCreate) {
        if ( userCreate == null ) {
            return null;
        }

        UserUpdate userUpdate = new UserUpdate();

        userUpdate.setUsername( userCreate.getUsername() );
        userUpdate.setMail( userCreate.getEmail() );
        // extraFields passes through here, while convertUserCreateToUser leaves them unset.
        userUpdate.setExtraFields( userCreate.getExtraFields() );
        // Name "Ana" with a null lastName gives "Ana", and with lastName "Ruiz" gives "Ana/Ruiz".
        // A null name with lastName "Ruiz" gives "null/Ruiz" through string concatenation.
        userUpdate.setFullName( userCreate.getLastName() != null ? userCreate.getName() + "/" + userCreate.getLastName() : userCreate.getName() );
        // Stored as the plain role name, which mapRole turns back into a PlatformRole in
        // userUpdateUserToUser.
        userUpdate.setRole( "ROLE_USER" );
        
        return userUpdate;
    }

    @Override
    public com.qualadex.onesait.segittur.model.User userUpdateUserToUser(UserUpdate userUpdate) {
        if ( userUpdate == null ) {
            return null;
        }

        // Fields not set below, such as active, password and the timestamps, keep whatever the new
        // model object starts with.
        com.qualadex.onesait.segittur.model.User user = new com.qualadex.onesait.segittur.model.User();

        user.setUserId( userUpdate.getUsername() );
        user.setEmail( userUpdate.getMail() );
        // fullName is copied unchanged, so the caller must supply the slash-joined form that the
        // read mappings split.
        user.setFullName( userUpdate.getFullName() );
        user.setExtraFields( userUpdate.getExtraFields() );
        // A null or empty role becomes ROLE_USER, and an unknown name makes mapRole throw a
        // RuntimeException.
        user.setRole( mapRole( userUpdate.getRole() ) );
        
        return user;
    }
}

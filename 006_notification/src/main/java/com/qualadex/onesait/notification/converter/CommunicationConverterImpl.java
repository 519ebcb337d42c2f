/*
 * Converts between Communication entities and CommunicationDTOs field by field, copying id, type,
 * definedFields and notificationsType. notificationsType is a NotificationDTO.Type on the DTO side
 * and a Notification.Type on the entity side, so the two protected helpers translate it one
 * constant at a time in each direction. A null input gives null. A null definedFields set means
 * the setter is not called, so the target keeps its own default.
 */
package com.qualadex.onesait.notification.converter;

import com.qualadex.onesait.notification.dto.CommunicationDTO;
import com.qualadex.onesait.notification.dto.NotificationDTO;
import com.qualadex.onesait.notification.model.Communication;
import com.qualadex.onesait.notification.model.mongodb.Notification;

import java.util.LinkedHashSet;
import java.util.Set;

public class CommunicationConverterImpl implements CommunicationConverter {

    @Override
    public Communication toEntity(CommunicationDTO communicationDTO) {
        if ( communicationDTO == null ) {
            return null;
        }

        Communication communication = new Communication();

        communication.setNotificationsType( typeToType( communicationDTO.getNotificationsType() ) );
        communication.setType( communicationDTO.getType() );
        Set<String> set = communicationDTO.getDefinedFields();
        if ( set != null ) {
            // The set is copied into a new LinkedHashSet, so later changes to the DTO's set do not
            // reach the entity, and the source's iteration order is kept.
            communication.setDefinedFields( new LinkedHashSet<String>( set ) );
        }
        communication.setId( communicationDTO.getId() );

        return communication;
    }

    @Override
    public CommunicationDTO toDTO(Communication communication) {
        if ( communication == null ) {
            return null;
        }

        CommunicationDTO communicationDTO = new CommunicationDTO();

        communicationDTO.setId( communication.getId() );
        communicationDTO.setNotificationsType( typeToType1( communication.getNotificationsType() ) );
        communicationDTO.setType( communication.getType() );
        Set<String> set = communication.getDefinedFields();
        if ( set != null ) {
            communicationDTO.setDefinedFields( new LinkedHashSet<String>( set ) );
        }

        return communicationDTO;
    }

    protected Notification.Type typeToType(NotificationDTO.Type type) {
        if ( type == null ) {
            return null;
        }

        Notification.Type type1;

        // DEVICE, BACKEND, MAIL and CHAT are matched by name. Any other constant throws
        // IllegalArgumentException, so a value added to NotificationDTO.Type fails here until it
        // gets its own case.
        switch ( type ) {
            case DEVICE: type1 = Notification.Type.DEVICE;
            break;
            case BACKEND: type1 = Notification.Type.BACKEND;
            break;
            case MAIL: type1 = Notification.Type.MAIL;
            break;
            case CHAT: type1 = Notification.Type.CHAT;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + type );
        }

        return type1;
    }

    /**
     * Inverse of typeToType, used by toDTO. The same four constants are mapped back, null passes
     * through, and any other value throws.
     */
    protected NotificationDTO.Type typeToType1(Notification.Type type) {
        if ( type == null ) {
            return null;
        }

        NotificationDTO.Type type1;

        switch ( type ) {
            case DEVICE: type1 = NotificationDTO.Type.DEVICE;
            break;
            case BACKEND: type1 = NotificationDTO.Type.BACKEND;
            break;
            case MAIL: type1 = NotificationDTO.Type.MAIL;
            break;
            case CHAT: type1 = NotificationDTO.Type.CHAT;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + type );
        }

        return type1;
    }
}

/*
 * Implements NativeDeviceNotificationConverter with the builders of the entity and the DTO. It
 * copies id, notificationId, parentNotificationId, cronExpression, title, message, tagExpression,
 * tags, categories and state. State is declared separately as NotificationDTO.State and
 * Notification.State, so stateToState and stateToState1 translate it one constant at a time. A
 * null input yields null, and tags and categories go into new LinkedHashSets, so the result shares
 * no set with its source.
 */
package com.qualadex.onesait.notification.converter;

import com.qualadex.onesait.notification.dto.NativeDeviceNotificationDTO;
import com.qualadex.onesait.notification.dto.NotificationDTO;
import com.qualadex.onesait.notification.model.mongodb.NativeDeviceNotification;
import com.qualadex.onesait.notification.model.mongodb.Notification;

import java.util.LinkedHashSet;
import java.util.Set;

public class NativeDeviceNotificationConverterImpl implements NativeDeviceNotificationConverter {

    @Override
    public NativeDeviceNotification toEntity(NativeDeviceNotificationDTO notificationDTO) {
        if ( notificationDTO == null ) {
            return null;
        }

        // Every field is set on the builder before the single build call. A field whose setter is
        // skipped, such as null tags, takes whatever value the builder gives an unset field.
        NativeDeviceNotification.NativeDeviceNotificationBuilder nativeDeviceNotification = NativeDeviceNotification.builder();

        // Both the Mongo id and notificationId are carried over. notificationId is the field with
        // the unique index in the NativeDeviceNotification collection, so an entity built from a
        // DTO that reuses one cannot be stored alongside the first.
        nativeDeviceNotification.id( notificationDTO.getId() );
        nativeDeviceNotification.notificationId( notificationDTO.getNotificationId() );
        nativeDeviceNotification.parentNotificationId( notificationDTO.getParentNotificationId() );
        nativeDeviceNotification.cronExpression( notificationDTO.getCronExpression() );
        nativeDeviceNotification.title( notificationDTO.getTitle() );
        nativeDeviceNotification.message( notificationDTO.getMessage() );
        nativeDeviceNotification.tagExpression( notificationDTO.getTagExpression() );
        // State is translated rather than copied, because the two sides use different enum types.
        // A null state stays null.
        nativeDeviceNotification.state( stateToState( notificationDTO.getState() ) );
        Set<String> tags = notificationDTO.getTags();
        if ( tags != null ) {
            // The new LinkedHashSet keeps the DTO's tag order while decoupling the entity from the
            // DTO's collection. categories below is handled the same way.
            nativeDeviceNotification.tags( new LinkedHashSet<String>( tags ) );
        }
        Set<String> categories = notificationDTO.getCategories();
        if ( categories != null ) {
            nativeDeviceNotification.categories( new LinkedHashSet<String>( categories ) );
        }

        return nativeDeviceNotification.build();
    }

    @Override
    public NativeDeviceNotificationDTO toDTO(NativeDeviceNotification notification) {
        if ( notification == null ) {
            return null;
        }

        // Mirrors toEntity field for field, so a round trip preserves every copied value,
        // including the order of the tag and category sets.
        NativeDeviceNotificationDTO.NativeDeviceNotificationDTOBuilder nativeDeviceNotificationDTO = NativeDeviceNotificationDTO.builder();

        nativeDeviceNotificationDTO.id( notification.getId() );
        nativeDeviceNotificationDTO.notificationId( notification.getNotificationId() );
        nativeDeviceNotificationDTO.parentNotificationId( notification.getParentNotificationId() );
        nativeDeviceNotificationDTO.cronExpression( notification.getCronExpression() );
        nativeDeviceNotificationDTO.title( notification.getTitle() );
        nativeDeviceNotificationDTO.message( notification.getMessage() );
        nativeDeviceNotificationDTO.tagExpression( notification.getTagExpression() );
        nativeDeviceNotificationDTO.state( stateToState1( notification.getState() ) );
        Set<String> tags = notification.getTags();
        if ( tags != null ) {
            nativeDeviceNotificationDTO.tags( new LinkedHashSet<String>( tags ) );
        }
        Set<String> categories = notification.getCategories();
        if ( categories != null ) {
            nativeDeviceNotificationDTO.categories( new LinkedHashSet<String>( categories ) );
        }

        return nativeDeviceNotificationDTO.build();
    }

    /**
     * DELIVERED, PENDING, FAILED and NO_SUBSCRIBERS are matched by name. Any other constant throws
     * IllegalArgumentException, so a state added to NotificationDTO.State fails at conversion
     * until it gets a case here.
     */
    protected Notification.State stateToState(NotificationDTO.State state) {
        if ( state == null ) {
            return null;
        }

        Notification.State state1;

        switch ( state ) {
            case DELIVERED: state1 = Notification.State.DELIVERED;
            break;
            case PENDING: state1 = Notification.State.PENDING;
            break;
            case FAILED: state1 = Notification.State.FAILED;
            break;
            case NO_SUBSCRIBERS: state1 = Notification.State.NO_SUBSCRIBERS;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + state );
        }

        return state1;
    }

    /**
     * Inverse of stateToState, used by toDTO. It has the same four cases, passes null through and
     * throws the same exception for anything else.
     */
    protected NotificationDTO.State stateToState1(Notification.State state) {
        if ( state == null ) {
            return null;
        }

        NotificationDTO.State state1;

        switch ( state ) {
            case DELIVERED: state1 = NotificationDTO.State.DELIVERED;
            break;
            case PENDING: state1 = NotificationDTO.State.PENDING;
            break;
            case FAILED: state1 = NotificationDTO.State.FAILED;
            break;
            case NO_SUBSCRIBERS: state1 = NotificationDTO.State.NO_SUBSCRIBERS;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + state );
        }

        return state1;
    }
}

/*
 * Converts between the Subscription entity and SubscriptionDTO. The DTO's subscriptionFields map
 * becomes the entity's tags list through mapSubscriptionFields, and comes back through mapTags;
 * both are default methods of SubscriptionConverter. toEntity leaves id, createdAt and updatedAt
 * unset, and the DTO has no fields to carry them.
 */
package com.qualadex.onesait.notification.converter;

import com.qualadex.onesait.notification.dto.SubscriptionDTO;
import com.qualadex.onesait.notification.model.Subscription;

/**
 * Maps Subscription to and from SubscriptionDTO; tags and subscription fields go through the two default
 * methods. Null input gives null output.
 */
public class SubscriptionConverterImpl implements SubscriptionConverter {

    @Override
    public Subscription toEntity(SubscriptionDTO subscriptionDTO) {
        if ( subscriptionDTO == null ) {
            return null;
        }

        Subscription subscription = new Subscription();

        // Replaces the empty tag list a new Subscription starts with.
        subscription.setTags( mapSubscriptionFields( subscriptionDTO.getSubscriptionFields() ) );
        subscription.setSubscriberId( subscriptionDTO.getSubscriberId() );
        subscription.setNotificationEndpoint( subscriptionDTO.getNotificationEndpoint() );

        return subscription;
    }

    @Override
    public SubscriptionDTO toDTO(Subscription subscription) {
        if ( subscription == null ) {
            return null;
        }

        SubscriptionDTO subscriptionDTO = new SubscriptionDTO();

        subscriptionDTO.setSubscriptionFields( mapTags( subscription.getTags() ) );
        subscriptionDTO.setSubscriberId( subscription.getSubscriberId() );
        subscriptionDTO.setNotificationEndpoint( subscription.getNotificationEndpoint() );

        return subscriptionDTO;
    }
}

/*
 * Declares subscription management (create, fetch, delete, list all) and the matching of
 * subscriptions against a payload parameter map under a strict-match flag. Notifying subscribers
 * returns a CompletableFuture with no value, so callers can wait for completion or chain on it.
 */
package com.qualadex.onesait.notification.services;

import com.qualadex.onesait.notification.dto.NotificationDTO;
import com.qualadex.onesait.notification.dto.SubscriptionDTO;
import com.qualadex.onesait.notification.model.Subscription;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public interface SubscriptionService {

	CompletableFuture<Void> notifySubscriptors(NotificationDTO notification, Map<String, String> payloadParams, boolean extrictSubscription);

	SubscriptionDTO get(String id);

	void delete(String id);

	SubscriptionDTO subscribe(SubscriptionDTO subscriptionDTO);

	/**
	 * Takes the same payload filter and strict-match flag as notifySubscriptors.
	 */
	List<Subscription> getSubscriptions(Map<String, String> payloadParams, boolean extrictSubscription);

	/**
	 * Applies the same filter as getSubscriptions but yields DTOs instead of model entities.
	 */
	List<SubscriptionDTO> getSubscriptionsByFieldsMatching(Map<String, String> payloadParams, boolean extrictSubscription);

	List<SubscriptionDTO> getAll();
}

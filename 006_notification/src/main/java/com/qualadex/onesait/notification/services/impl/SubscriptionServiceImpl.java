/*
 * Manages subscriber registrations and fans a notification out to the subscriptions whose fields
 * match. Registration validates the DTO, then reuses any stored subscription with the same
 * subscriber id, so re-subscribing replaces its endpoint and tags rather than adding a second
 * record. notifySubscriptors looks up matching subscriptions through the dynamic repository. It
 * hands each one, in parallel, to SubscriptionCallerService along with a private copy of the
 * notification. When nothing matches, device and backend notifications are stored as
 * NO_SUBSCRIBERS instead.
 */
package com.qualadex.onesait.notification.services.impl;

import com.qualadex.onesait.notification.converter.NotificationConverter;
import com.qualadex.onesait.notification.converter.SubscriptionConverter;
import com.qualadex.onesait.notification.dto.BackendNotificationDTO;
import com.qualadex.onesait.notification.dto.DeviceNotificationDTO;
import com.qualadex.onesait.notification.dto.NotificationDTO;
import com.qualadex.onesait.notification.dto.SubscriptionDTO;
import com.qualadex.onesait.notification.exception.RestException;
import com.qualadex.onesait.notification.model.Subscription;
import com.qualadex.onesait.notification.repositories.DynamicSubscriptionRepository;
import com.qualadex.onesait.notification.repositories.SubscriptionRepository;
import com.qualadex.onesait.notification.repositories.mongodb.NotificationRepository;
import com.qualadex.onesait.notification.services.SubscriptionCallerService;
import com.qualadex.onesait.notification.services.SubscriptionService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Slf4j
@Service
public class SubscriptionServiceImpl implements SubscriptionService {

	@Autowired
	private SubscriptionRepository subscriptionRepository;

	@Autowired
	private NotificationRepository notificationRepository;

	@Autowired
	private DynamicSubscriptionRepository dynamicSubscriptionRepository;

	@Autowired
	private SubscriptionCallerService subscriptionCallerService;

	@Override
	public SubscriptionDTO get(String subscriberId) {
		// Null means there is no subscription for this id, and the client gets a 404
		// RestException.
		Subscription subscription = subscriptionRepository.findBySubscriberId(subscriberId);
		if (subscription != null)
			return SubscriptionConverter.INSTANCE.toDTO(subscription);
		else
			throw new RestException("No subscription found for subscriber " + subscriberId, 404);
	}

	@Override
	public void delete(String subscriberId) {
		subscriptionRepository.deleteBySubscriberId(subscriberId);
	}

	@Override
	public SubscriptionDTO subscribe(SubscriptionDTO subscriptionDTO) {
		checkRequiredFields(subscriptionDTO);
		Subscription subscription = SubscriptionConverter.INSTANCE.toEntity(subscriptionDTO);
		// Merging before the save keeps the stored entity's identity, so the existing subscription
		// is saved back rather than a second one for the same subscriber.
		subscription = subscriptionRepository.save(mergeIfPossible(subscription));
		return SubscriptionConverter.INSTANCE.toDTO(subscription);
	}

	@Override
	public List<Subscription> getSubscriptions(Map<String, String> subscriptionFields, boolean extrictSubscription) {
		// extrictSubscription is passed through unchanged; the dynamic repository decides how
		// fields are matched.
		return dynamicSubscriptionRepository.findByDynamicConditions(subscriptionFields, extrictSubscription);
	}

	@Override
	public List<SubscriptionDTO> getSubscriptionsByFieldsMatching(Map<String, String> matchingFields, boolean extrictSubscription) {
		return getSubscriptions(matchingFields, extrictSubscription).stream().map(s -> SubscriptionConverter.INSTANCE.toDTO(s)).toList();
		
	}

	@Override
	public List<SubscriptionDTO> getAll() {
		return subscriptionRepository.findAll().stream().map(s -> SubscriptionConverter.INSTANCE.toDTO(s)).toList();
	}

	@Override
	@Async
	public CompletableFuture<Void> notifySubscriptors(NotificationDTO notificationDTO, Map<String, String> subscriptionFields, boolean extrictSubscription) {
		List<Subscription> subscriptions = getSubscriptions(subscriptionFields, extrictSubscription);
		// Only device and backend notifications are recorded when nobody matches. For any other
		// type with an empty list, the stream below does nothing and nothing is saved.
		if (subscriptions.isEmpty()
				&& (notificationDTO instanceof DeviceNotificationDTO || notificationDTO instanceof BackendNotificationDTO)) {
			notificationDTO.setNotificationState(NotificationDTO.State.NO_SUBSCRIBERS);
			notificationRepository.save(NotificationConverter.INSTANCE.toEntity(notificationDTO));
			return CompletableFuture.completedFuture(null);
		}

		// Each worker gets its own copy, as notifySubscriber sets the subscriber id and state on it
		subscriptions.parallelStream().forEach(subscription -> subscriptionCallerService.notifySubscriber(
				NotificationConverter.INSTANCE.toDTO(NotificationConverter.INSTANCE.toEntity(notificationDTO)), subscription));
		return CompletableFuture.completedFuture(null);
	}

	private void checkRequiredFields(SubscriptionDTO subscriptionDTO) {
		if (!StringUtils.hasText(subscriptionDTO.getNotificationEndpoint())
				|| !subscriptionDTO.getNotificationEndpoint().toLowerCase().startsWith("http"))
			throw new RestException("Required notification endpoint not present or invalid", 400);
		if (!StringUtils.hasText(subscriptionDTO.getSubscriberId()))
			throw new RestException("Required subscription ID not present", 400);
		if (CollectionUtils.isEmpty(subscriptionDTO.getSubscriptionFields()))
			throw new RestException("Required subscription tags not present", 400);

	}

	/**
	 * Returns the stored subscription with the incoming endpoint and tags copied onto it, or the
	 * incoming one unchanged when the subscriber id is new.
	 */
	private Subscription mergeIfPossible(Subscription subscription) {
		Subscription subscriptionDB = subscriptionRepository.findBySubscriberId(subscription.getSubscriberId());
		if (subscriptionDB != null) {
			subscriptionDB.setNotificationEndpoint(subscription.getNotificationEndpoint());
			subscriptionDB.getTags().clear();
			subscriptionDB.setTags(subscription.getTags());
			return subscriptionDB;
		}

		return subscription;
	}

}

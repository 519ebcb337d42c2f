/*
 * Posts one notification to one subscriber's endpoint under a retry and a circuit breaker kept per
 * endpoint, then records the outcome in the notification store. notifySubscriber marks the DTO
 * DELIVERED only after the POST returns, and saves it afterwards. If every attempt fails or the
 * breaker is open, the fallback marks it FAILED and saves it itself. Both save paths stamp the
 * subscriber id on the DTO first, and fall back to a state-only update when the insert hits a
 * duplicate key. The DTO is changed in place, so concurrent calls need separate instances.
 */
package com.qualadex.onesait.notification.services.impl;

import com.qualadex.onesait.notification.converter.NotificationConverter;
import com.qualadex.onesait.notification.dto.BackendNotificationDTO;
import com.qualadex.onesait.notification.dto.DeviceNotificationDTO;
import com.qualadex.onesait.notification.dto.NotificationDTO;
import com.qualadex.onesait.notification.model.Subscription;
import com.qualadex.onesait.notification.repositories.mongodb.NotificationRepository;
import com.qualadex.onesait.notification.services.SubscriptionCallerService;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.circuitbreaker.CircuitBreakerRegistry;
import io.github.resilience4j.decorators.Decorators;
import io.github.resilience4j.retry.Retry;
import io.github.resilience4j.retry.RetryRegistry;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClient;

@Slf4j
@Service
public class SubscriptionCallerServiceImpl implements SubscriptionCallerService {

	@Autowired
	@Qualifier("subscriptionsRestClient")
	private RestClient restClient;

	@Autowired
	private CircuitBreakerRegistry circuitBreakerRegistry;

	@Autowired
	private RetryRegistry retryRegistry;

	@Autowired
	private NotificationRepository notificationRepository;

	@Override
	public void notifySubscriber(NotificationDTO notificationDTO, Subscription subscription) {
		try {
			// The registry returns the breaker already registered under this name or creates one,
			// so all notifications to the same endpoint share one breaker and its failure counts.
			CircuitBreaker circuitBreaker = circuitBreakerRegistry
					.circuitBreaker(getCircuitBreakerName(subscription.getNotificationEndpoint()));

			Retry retry = retryRegistry.retry(getRetryName(subscription.getNotificationEndpoint()));

			// RestClient's retrieve throws for error status codes, so DELIVERED is set only after
			// a successful response. Decorators wraps in the order given: retry innermost, then
			// the circuit breaker, then the fallback. The breaker therefore records a whole
			// retried sequence as one call, and the fallback catches both the final failure and
			// the breaker's rejection while it is open.
			Callable<CompletableFuture<Object>> decoratedCall = Decorators.ofCallable(() -> {
				restClient.post().uri(subscription.getNotificationEndpoint()).contentType(MediaType.APPLICATION_JSON)
						.body(notificationDTO).retrieve().toBodilessEntity();

				notificationDTO.setNotificationState(NotificationDTO.State.DELIVERED);
				return CompletableFuture.completedFuture(null);
			}).withRetry(retry).withCircuitBreaker(circuitBreaker)
					.withFallback(ex -> this.notifyFallback(notificationDTO, subscription, ex)).decorate();

			// A delivery failure does not throw here, because the fallback absorbs it and returns
			// a completed future. Afterwards the state tells which path ran: DELIVERED from the
			// lambda, or FAILED from the fallback, which has already saved.
			decoratedCall.call();
			// Saved outside the retried call, so a database error does not post the notification again
			if (notificationDTO.getNotificationState() == NotificationDTO.State.DELIVERED) {
				log.info("Updating notification {} {} , state: {}", notificationDTO.getNotificationId(), subscription.getSubscriberId(), notificationDTO.getNotificationState().name());
				updateNotification(notificationDTO, subscription);
			}
		} catch (Exception e) {
			log.error("Unexpected error sending notification: {} to subscriber: {}",
					notificationDTO.getNotificationId(), subscription.getSubscriberId(), e);
		}
	}

	private void updateNotification(NotificationDTO notificationDTO, Subscription subscription) {
		// Only these two subtypes carry a subscriber id; any other NotificationDTO is saved
		// without one.
		if (notificationDTO instanceof DeviceNotificationDTO)
			((DeviceNotificationDTO) notificationDTO).setSubscriberId(subscription.getSubscriberId());
		else if (notificationDTO instanceof BackendNotificationDTO)
			((BackendNotificationDTO) notificationDTO).setSubscriberId(subscription.getSubscriberId());

		try {
			notificationRepository.save(NotificationConverter.INSTANCE.toEntity(notificationDTO));
		} catch (DuplicateKeyException e) {
			// A duplicate key means the record already exists, so only its state is written
			// instead of inserting again.
			updateState(notificationDTO);
		}
	}

	// Fallback invoked when the decorated call fails; stores the notification as failed
	public CompletableFuture<Object> notifyFallback(NotificationDTO notificationDTO, Subscription subscription, Throwable ex) {
	    log.error("Fallback triggered: Could not notify subscriber {} in endpoint {}. Error: {}",
	            subscription.getSubscriberId(), subscription.getNotificationEndpoint(), ex.getMessage());

	    // Setting FAILED also keeps notifySubscriber from saving this DTO a second time, since it
	    // saves only DELIVERED ones.
	    notificationDTO.setNotificationState(NotificationDTO.State.FAILED);

	    if (notificationDTO instanceof DeviceNotificationDTO)
	        ((DeviceNotificationDTO) notificationDTO).setSubscriberId(subscription.getSubscriberId());
	    else if (notificationDTO instanceof BackendNotificationDTO)
	        ((BackendNotificationDTO) notificationDTO).setSubscriberId(subscription.getSubscriberId());

	    log.info("Saving notification {} , state: {}", subscription.getSubscriberId(), notificationDTO.getNotificationState().name());

	    try {
	        notificationRepository.save(NotificationConverter.INSTANCE.toEntity(notificationDTO));
	    } catch (DuplicateKeyException e) {
	        updateState(notificationDTO);
	    }

	    // Returning a completed future lets the decorated call finish normally instead of
	    // rethrowing.
	    return CompletableFuture.completedFuture(null);
	}

	private String getRetryName(String notificationEndpoint) {
		// The prefix keeps this name apart from the breaker name. String.hashCode may be negative,
		// so a name can contain a minus sign; every call for the same endpoint gets the same name.
		return "notifySubscriptorsRetry_" + notificationEndpoint.hashCode();
	}

	private String getCircuitBreakerName(String notificationEndpoint) {
		return "notifySubscriptors_" + notificationEndpoint.hashCode();
	}

	/**
	 * Chooses the update by subtype: the two subscriber-bearing types update the record for this
	 * notification id and subscriber id. Any other type updates by notification id alone. Every
	 * branch writes the state's enum name.
	 */
	private void updateState(NotificationDTO notificationDTO) {
		if (notificationDTO instanceof DeviceNotificationDTO)
			notificationRepository.updateNotificationStateByNotificationIdAndSubscriberId(
					notificationDTO.getNotificationId(), ((DeviceNotificationDTO) notificationDTO).getSubscriberId(),
					notificationDTO.getNotificationState().name());
		else if (notificationDTO instanceof BackendNotificationDTO)
			notificationRepository.updateNotificationStateByNotificationIdAndSubscriberId(
					notificationDTO.getNotificationId(), ((BackendNotificationDTO) notificationDTO).getSubscriberId(),
					notificationDTO.getNotificationState().name());
		else
			notificationRepository.updateNotificationStateByNotificationId(notificationDTO.getNotificationId(), notificationDTO.getNotificationState().name());
	}
}

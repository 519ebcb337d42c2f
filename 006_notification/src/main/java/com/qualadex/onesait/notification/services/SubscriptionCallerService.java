/*
 * Declares delivery of one notification to a single subscription, returning nothing to the caller.
 */
package com.qualadex.onesait.notification.services;

import com.qualadex.onesait.notification.dto.NotificationDTO;
import com.qualadex.onesait.notification.model.Subscription;

public interface SubscriptionCallerService {

	void notifySubscriber(NotificationDTO notification, Subscription subscription);
}

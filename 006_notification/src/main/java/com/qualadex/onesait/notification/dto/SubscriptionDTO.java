package com.qualadex.onesait.notification.dto;

import java.util.Map;

import lombok.Data;

/**
 * A subscriber, the http(s) endpoint its notifications are posted to and the fields they are matched on.
 */
@Data
public class SubscriptionDTO {

	private String subscriberId;
	private String notificationEndpoint;
	private Map<String, String> subscriptionFields;
}

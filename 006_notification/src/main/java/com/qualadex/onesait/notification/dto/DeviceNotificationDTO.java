/*
 * Adds to the shared notification fields a map of target subscription fields and a subscriber id.
 */
package com.qualadex.onesait.notification.dto;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DeviceNotificationDTO extends NotificationDTO {

	private Map<String, String> targetSubscriptionFields;
	private String subscriberId;
}

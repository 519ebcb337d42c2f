/*
 * Device notification with the same extra fields as the backend kind: a string property map and a
 * subscriber id.
 */
package com.qualadex.onesait.notification.model.mongodb;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DeviceNotification extends Notification {

	private Map<String, String> additionalProperties;
	private String subscriberId;
}

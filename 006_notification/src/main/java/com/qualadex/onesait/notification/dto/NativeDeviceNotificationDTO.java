/*
 * Unlike the other notification DTOs, it does not extend NotificationDTO. It repeats a subset of
 * the shared fields, adds tags and a tag expression, and is built through its builder or either
 * constructor.
 */
package com.qualadex.onesait.notification.dto;

import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NativeDeviceNotificationDTO {

	private String id;
	private String notificationId;
	private String parentNotificationId;
	private String cronExpression;
	private String title;
	private String message;
	private String tagExpression;
	private NotificationDTO.State state;
	private Set<String> tags;
	private Set<String> categories;
	private Map<String, Object> multilanguage;
}

package com.qualadex.onesait.notification.dto;

import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * Fields shared by every kind of notification; timestamp defaults to the creation time in epoch milliseconds.
 */
@Getter
@Setter
public class NotificationDTO {

	public enum Type {
		DEVICE, BACKEND, MAIL, CHAT
	}

	public enum State {
		DELIVERED, PENDING, FAILED, NO_SUBSCRIBERS
	}

	private String id;
	private String notificationId;
	private String parentNotificationId;
	private String title;
	private String message;
	private Long timestamp = System.currentTimeMillis();
	private Type type;
	private boolean acknowledged;
	private String origin;
	private State notificationState;
	private String communicationType;
	private String cronExpression;
	private Set<String> categories;
	private Map<String, Object> multilanguage;
}

package com.qualadex.onesait.notification.model.mongodb;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Every kind of notification is kept in the one "Notification" collection, told apart by 'type'; the same
 * field picks the subclass when a scheduled job reads one back from JSON.
 */
@Document(collection = "Notification")
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
@JsonSubTypes({ @JsonSubTypes.Type(value = DeviceNotification.class, name = "DEVICE"),
		@JsonSubTypes.Type(value = BackendNotification.class, name = "BACKEND"),
		@JsonSubTypes.Type(value = MailNotification.class, name = "MAIL"),
		@JsonSubTypes.Type(value = ChatNotification.class, name = "CHAT") })
@Getter
@Setter
public class Notification {

	public enum Type {
		DEVICE, BACKEND, MAIL, CHAT
	}

	public enum State {
		DELIVERED, PENDING, FAILED, NO_SUBSCRIBERS
	}

	@Id
	private String id;
	private String notificationId;
	private String parentNotificationId;
	private String title;
	private String message;
	private Long timestamp;
	private Type type;
	private boolean acknowledged;
	private String origin;
	private State notificationState;
	private String communicationType;
	private String cronExpression;
	private Set<String> categories = new HashSet<>();
	private Map<String, Object> multilanguage;
}

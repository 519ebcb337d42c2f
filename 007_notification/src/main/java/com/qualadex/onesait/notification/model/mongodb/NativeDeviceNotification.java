/*
 * Document for one push, stored in its own collection apart from Notification but reusing
 * Notification's State enum. Lombok supplies a builder, no-arg and all-args constructors, and,
 * through @Data, getters, setters, equals and hashCode over every field.
 */
package com.qualadex.onesait.notification.model.mongodb;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A push sent through the notification hub; timestamp is the creation time in epoch milliseconds.
 */
@Document(collection = "NativeDeviceNotification")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NativeDeviceNotification {

	@Id
	private String id;
	private String notificationId;
	private String parentNotificationId;
	private String cronExpression;
	private String title;
	private String message;
	private String tagExpression;
	private Notification.State state;
	private Set<String> tags;
	private Set<String> categories;
	@CreatedDate
	private Long timestamp;
}

/*
 * Relational entity in table communications; its notificationsType uses the Type enum of the
 * MongoDB Notification model, not the DTO enum.
 */
package com.qualadex.onesait.notification.model;

import com.qualadex.onesait.notification.model.mongodb.Notification;

import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * A communication type (for example "alerts") and the notification type its notifications must have.
 */
@Entity
@Table(name = "communications")
@Getter
@Setter
public class Communication {

	@Id
	@GeneratedValue(strategy = GenerationType.UUID)
	private String id;

	private String type;

	/**
	 * Stored as the constant's name, so reordering the enum leaves existing rows valid.
	 */
	@Enumerated(EnumType.STRING)
	private Notification.Type notificationsType;

	/**
	 * Kept in a separate collection table and loaded together with the entity.
	 */
	@ElementCollection(fetch = FetchType.EAGER)
	private Set<String> definedFields;
}

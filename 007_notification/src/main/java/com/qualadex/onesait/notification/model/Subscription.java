/*
 * Row of table subscriptions that owns its SubscriptionTag rows through their subscription_id
 * column. AuditingEntityListener fills the creation and update times.
 */
package com.qualadex.onesait.notification.model;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.EntityListeners;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;
import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.LastModifiedDate;
import org.springframework.data.jpa.domain.support.AuditingEntityListener;

/**
 * A subscriber's endpoint and the tags its notifications are matched on (table subscriptions, tags in
 * subscription_tag). Tags go with their subscription, also on the bulk delete by subscriber.
 */
@Entity
@Table(name = "subscriptions")
@EntityListeners(AuditingEntityListener.class)
@Getter
@Setter
public class Subscription {

	@Id
	@GeneratedValue(strategy = GenerationType.UUID)
	private String id;

	private String subscriberId;

	private String notificationEndpoint;

	/**
	 * Cascade and orphanRemoval make saving the subscription write its tags, and make a tag
	 * dropped from this list lose its row. OnDelete puts ON DELETE CASCADE on the foreign key in
	 * generated DDL, so deletes that skip the entity lifecycle still remove the tags.
	 */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	@JoinColumn(name = "subscription_id")
	@OnDelete(action = OnDeleteAction.CASCADE)
	private List<SubscriptionTag> tags = new ArrayList<>();

	/**
	 * These two timestamps are set only when Spring Data JPA auditing is enabled in the
	 * application.
	 */
	@CreatedDate
	private LocalDateTime createdAt;

	@LastModifiedDate
	private LocalDateTime updatedAt;
}

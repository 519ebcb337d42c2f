/*
 * JPA entity for one stored subscription tag. It holds a name and either a value or the wildcard
 * flag. The database assigns the id on insert through an identity column.
 */
package com.qualadex.onesait.notification.model;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * One subscription field: a wildcard tag matches any requested value.
 */
@Entity
@Table(name = "subscription_tag")
@Getter
@Setter
public class SubscriptionTag {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String name;

	private String value;

	private boolean wildcard;
}

/*
 * Superclass whose id and audit columns each extending JPA entity inherits. AuditingEntityListener
 * writes the two dates on persist and update, provided JPA auditing is enabled in the application.
 */
package com.qualadex.onesait.segittur.model;

import jakarta.persistence.Column;
import jakarta.persistence.EntityListeners;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.LastModifiedDate;
import org.springframework.data.jpa.domain.support.AuditingEntityListener;

/**
 * Generated UUID text id, with creation and last update times filled by JPA auditing.
 */
@MappedSuperclass
@EntityListeners(AuditingEntityListener.class)
@Getter
public abstract class BaseEntity {

	/**
	 * Only id has a setter, so callers never set the two dates; the auditing listener writes them.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.UUID)
	@Column(name = "id")
	@Setter
	private String id;

	/**
	 * updatable = false keeps the first creation time in the row even if a later merge carries
	 * another value.
	 */
	@CreatedDate
	@Column(name = "created_at", updatable = false)
	@Temporal(TemporalType.TIMESTAMP)
	private Date createdAt;

	@LastModifiedDate
	@Column(name = "updated_at")
	@Temporal(TemporalType.TIMESTAMP)
	private Date updatedAt;
}

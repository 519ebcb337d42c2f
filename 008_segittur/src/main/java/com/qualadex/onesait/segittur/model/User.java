package com.qualadex.onesait.segittur.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * User of the platform, in a table the platform owns, identified by its user name. extraFields is
 * JSON text. Role associations are the inverse side, held by UserRoleDestinationService.user.
 */
@Entity
@Table(name = "USER")
@Getter
public class User {

	public User() {
	}

	@Id
	@Column(name = "user_id", length = 50)
	@Setter
	private String userId;

	@Column(name = "email")
	@Setter
	private String email;

	@Column(name = "full_name")
	@Setter
	private String fullName;

	@Column(name = "password")
	@Setter
	@Getter(lombok.AccessLevel.NONE)
	private String password;

	@Column(name = "active", columnDefinition = "boolean")
	private boolean active;

	@ManyToOne
	@JoinColumn(name = "role_id", referencedColumnName = "id")
	@Setter
	private PlatformRole role;

	@Column(name = "extra_fields", columnDefinition = "json")
	@Setter
	private String extraFields;

	@Column(name = "created_at")
	@Temporal(TemporalType.TIMESTAMP)
	private Date createdAt;

	@Column(name = "updated_at")
	@Temporal(TemporalType.TIMESTAMP)
	private Date updatedAt;

	// Eager, as callers read the associations after the user's query has ended.
	@OneToMany(mappedBy = "user", fetch = FetchType.EAGER)
	private final Set<UserRoleDestinationService> userRoles = new HashSet<>();
}

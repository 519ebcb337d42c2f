package com.qualadex.onesait.segittur.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;

/**
 * Platform role of a user, in a table the platform owns. The id is the name of the role type.
 */
@Entity
@Table(name = "PLATFORM_ROLE")
@Getter
public class PlatformRole {

	public enum Type {
		ROLE_USER
	}

	@Id
	@Column(name = "id", length = 50)
	private String id;

	public PlatformRole() {
	}

	public PlatformRole(Type type) {
		this.id = type.name();
	}
}

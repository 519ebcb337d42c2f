package com.qualadex.onesait.segittur.model;

import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * Link row between a role and a service it applies to; it owns both foreign keys.
 */
@Entity
@Table(name = "ROL_SERVICIO")
@Getter
@Setter
public class ServiceRole extends BaseEntity {

	public ServiceRole() {
	}

	@ManyToOne
	@JoinColumn(name = "id_rol", referencedColumnName = "id", nullable = false)
	private Role role;

	@ManyToOne
	@JoinColumn(name = "id_servicio", referencedColumnName = "id", nullable = false)
	private Service service;
}

package com.qualadex.onesait.segittur.model;

import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * Role held by a user, optionally for one service and/or one destination (and the destination's
 * father). Only the user and the role are required.
 */
@Entity
@Table(name = "USUARIO_ROL_DESTINO_SERVICIO")
@Getter
@Setter
public class UserRoleDestinationService extends BaseEntity {

	public UserRoleDestinationService() {
	}

	@ManyToOne
	@JoinColumn(name = "id_usuario", referencedColumnName = "user_id", nullable = false)
	private User user;

	@ManyToOne
	@JoinColumn(name = "id_rol", referencedColumnName = "id", nullable = false)
	private Role role;

	@ManyToOne
	@JoinColumn(name = "id_servicio", referencedColumnName = "id")
	private Service service;

	@ManyToOne
	@JoinColumn(name = "id_destino", referencedColumnName = "id")
	private Destination destination;

	@ManyToOne
	@JoinColumn(name = "id_destino_padre", referencedColumnName = "id")
	private Destination destinationFather;
}

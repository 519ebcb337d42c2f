/*
 * Maps a named role with four independent boolean flags and an optional description; nothing here
 * makes the flags exclusive, so one role may have several or none set.
 */
package com.qualadex.onesait.segittur.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

/**
 * Names are unique through the table constraint alone; the column itself carries no unique flag.
 */
@Entity
@Table(name = "ROL", uniqueConstraints = @UniqueConstraint(columnNames = { "nombre" }))
public class Role extends BaseEntity {

	public Role() {
	}

	@Column(name = "nombre", length = 50, nullable = false)
	private String name;
	
	// Primitive flags, so a new Role stores false for each until a setter changes it.
	@Column(name = "rol_servicio", columnDefinition = "boolean")
	private boolean serviceRole;
	
	@Column(name = "rol_aplicado_destino", columnDefinition = "boolean")
	private boolean destinationAppliedRole;
	
	@Column(name = "rol_empresa", columnDefinition = "boolean")
	private boolean companyRole;
	
	@Column(name = "rol_otro", columnDefinition = "boolean")
	private boolean otherRole;
	
	// Optional, and allowed up to 100 characters, against 50 for the name.
	@Column(name = "descripcion", length = 100)
	private String description;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isServiceRole() {
		return serviceRole;
	}

	public void setServiceRole(boolean serviceRole) {
		this.serviceRole = serviceRole;
	}

	public boolean isDestinationAppliedRole() {
		return destinationAppliedRole;
	}

	public void setDestinationAppliedRole(boolean destinationAppliedRole) {
		this.destinationAppliedRole = destinationAppliedRole;
	}

	public boolean isCompanyRole() {
		return companyRole;
	}

	public void setCompanyRole(boolean companyRole) {
		this.companyRole = companyRole;
	}

	public boolean isOtherRole() {
		return otherRole;
	}

	public void setOtherRole(boolean otherRole) {
		this.otherRole = otherRole;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	
}

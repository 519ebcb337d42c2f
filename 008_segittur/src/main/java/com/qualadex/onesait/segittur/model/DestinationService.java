/*
 * Links one Service to one Destination with a hiring timestamp and a lifecycle state, and owns the
 * foreign keys behind both Destination.destinationServices and Service.destinationServices.
 */
package com.qualadex.onesait.segittur.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

@Entity
@Table(name = "DESTINO_SERVICIO")
public class DestinationService extends BaseEntity {

	public DestinationService() {
	}

	/**
	 * Stored by constant name (EnumType.STRING), so renaming a constant breaks existing rows.
	 */
	public enum State {
		EN_CREACION, ACTIVO, INACTIVO, EN_BORRADO
	}

	@ManyToOne
	@JoinColumn(name = "id_servicio", referencedColumnName = "id", nullable = false)
	private Service service;

	/**
	 * Required, yet ignored by JSON on both field and setter, so the destination is never written
	 * out or read from a request; set it in code before saving.
	 */
	@ManyToOne
	@JoinColumn(name = "id_destino", referencedColumnName = "id", nullable = false)
	@JsonIgnore
	private Destination destination;

	/**
	 * An optional second Destination reference with no inverse collection in Destination; it is
	 * also kept out of JSON.
	 */
	@ManyToOne
	@JoinColumn(name = "id_destino_padre", referencedColumnName = "id", nullable = true)
	@JsonIgnore
	private Destination destinationFather;
	
	/**
	 * TIMESTAMP keeps both the date and the time of day.
	 */
	@Column(name = "fecha_contratacion")
	@Temporal(TemporalType.TIMESTAMP)
	private Date hiringDate;

	@Enumerated(EnumType.STRING)
	@Column(name = "estado")
	private State state;

	public Service getService() {
		return service;
	}

	public void setService(Service service) {
		this.service = service;
	}

	public Destination getDestination() {
		return destination;
	}

	@JsonIgnore
	public void setDestination(Destination destination) {
		this.destination = destination;
	}

	public Destination getDestinationFather() {
		return destinationFather;
	}

	@JsonIgnore
	public void setDestinationFather(Destination destinationFather) {
		this.destinationFather = destinationFather;
	}

	public Date getHiringDate() {
		return hiringDate;
	}

	public void setHiringDate(Date hiringDate) {
		this.hiringDate = hiringDate;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

}

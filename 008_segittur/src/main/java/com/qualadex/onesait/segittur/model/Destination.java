/*
 * Maps one destination row with its descriptive columns and publication state, and links it to
 * services through DestinationService rows and to other destinations through
 * DestinationMultiDestination rows, where it may be the parent or the child. It can also point to
 * one other Destination as its parentManager. Every collection here is the inverse (mappedBy)
 * side, so the link entity's own Destination field sets the foreign key, and adding to a set alone
 * stores nothing. JSON output includes services and child links but leaves out parent links and
 * parentManager, so serializing a tree of destinations never walks back up it.
 */
package com.qualadex.onesait.segittur.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonManagedReference;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.util.HashSet;
import java.util.Set;

@Entity
@Table(name = "DESTINO", uniqueConstraints = @UniqueConstraint(columnNames = { "identificador" }))
public class Destination extends BaseEntity {

	public Destination() {
	}

	// Saved by constant name because state uses EnumType.STRING, so renaming PUBLICADO breaks
	// existing rows while reordering the constants is harmless.
	public enum State {
		PUBLICADO, NO_PUBLICADO
	}

	// Unique both by this column flag and by the table constraint, so a second destination with
	// the same identifier fails when flushed.
	@Column(name = "identificador", length = 50, nullable = false, unique = true)
	private String identifier;

	@Column(name = "nombre", length = 50, nullable = false)
	private String name;

	// Primitive, so a new Destination writes false rather than null for this and the other boolean
	// flags.
	@Column(name = "autogestionado", columnDefinition = "boolean")
	private boolean selfManagement;

	@Column(name = "tipo_destino", length = 50)
	private String typeDestination;

	@Column(name = "comunidad_autonoma", length = 50)
	private String autonomousCommunity;

	@Column(name = "provincia", length = 50)
	private String province;

	@Column(name = "supraregional", columnDefinition = "boolean")
	private boolean supraregional;

	@Enumerated(EnumType.STRING)
	@Column(name = "estado")
	private State state;

	@Column(name = "red_dti", columnDefinition = "boolean")
	private boolean dtiNetwork;

	// A Double wrapper, unlike the flags, so it stays null until set.
	@Column(name = "estado_formulario")
	private Double formState;
	
	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isSelfManagement() {
		return selfManagement;
	}

	public void setSelfManagement(boolean selfManagement) {
		this.selfManagement = selfManagement;
	}

	public String getTypeDestination() {
		return typeDestination;
	}

	public void setTypeDestination(String typeDestination) {
		this.typeDestination = typeDestination;
	}

	public String getAutonomousCommunity() {
		return autonomousCommunity;
	}

	public void setAutonomousCommunity(String autonomousCommunity) {
		this.autonomousCommunity = autonomousCommunity;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public boolean isSupraregional() {
		return supraregional;
	}

	public void setSupraregional(boolean supraregional) {
		this.supraregional = supraregional;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public boolean isDtiNetwork() {
		return dtiNetwork;
	}

	public void setDtiNetwork(boolean dtiNetwork) {
		this.dtiNetwork = dtiNetwork;
	}

	public Double getFormState() {
		return formState;
	}

	public void setFormState(Double formState) {
		this.formState = formState;
	}

	// Inverse of DestinationService.destination; cascade ALL carries persist, merge and remove to
	// the link rows, so deleting a destination deletes its service links. The field is final with
	// no setter, so callers change the live set returned by the getter.
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "destination")
	private final Set<DestinationService> destinationServices = new HashSet<>();

	public Set<DestinationService> getDestinationServices() {
		return destinationServices;
	}

	// Serialized forward. Each link row leaves out its parentDestination, the back side, which
	// stops the link from looping.
	@OneToMany(mappedBy = "parentDestination", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	@JsonManagedReference
	private final Set<DestinationMultiDestination> childRelations = new HashSet<>();

	public Set<DestinationMultiDestination> getChildRelations() {
		return childRelations;
	}

	// Links where this destination is the child; also cascaded, so removing a destination removes
	// its link rows on both sides.
	@OneToMany(mappedBy = "childDestination", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	@JsonIgnore
	private final Set<DestinationMultiDestination> parentRelations = new HashSet<>();

	// Self-reference stored in id_padre_gestor, loaded lazily and nullable by default.
	@JoinColumn(name = "id_padre_gestor")
	@ManyToOne(fetch = FetchType.LAZY)
	@JsonIgnore
	private Destination parentManager;

	public Set<DestinationMultiDestination> getParentRelations() {
		return parentRelations;
	}

	public Destination getParentManager() {
		return parentManager;
	}

	public void setParentManager(Destination parentManager) {
		this.parentManager = parentManager;
	}

}

/*
 * Maps a service with its identifier, short code, description, back-office URL, three optional kpi
 * strings, an image URL and free-form extra properties kept in a JSON column. Its
 * DestinationService rows record which destinations have it; the set here is the inverse side, so
 * links are made by setting DestinationService.service. The active and heritable flags are
 * primitive and read false on a new object.
 */
package com.qualadex.onesait.segittur.model;

import com.fasterxml.jackson.databind.JsonNode;

import io.hypersistence.utils.hibernate.type.json.JsonType;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Lob;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.util.HashSet;
import java.util.Set;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "SERVICIO", uniqueConstraints = @UniqueConstraint(columnNames = { "identificador" }))
public class Service extends BaseEntity {

	public Service() {
	}

	// Unique by both the column flag and the table constraint, so a duplicate identifier fails
	// when flushed.
	@Column(name = "identificador", length = 50, nullable = false, unique = true)
	private String identifier;

	// The code field is stored in the column named nombre and limited to 10 characters, against 50
	// for the identifier.
	@Column(name = "nombre", length = 10, nullable = false)
	private String code;

	@Column(name = "descripcion", length = 300, nullable = false)
	private String description;

	@Column(name = "url_backoffice", length = 200, nullable = false)
	private String urlBackoffice;

	@Column(name = "activo", columnDefinition = "boolean")
	private boolean active;

	// JsonType from hypersistence-utils converts the JsonNode to and from the json column, so any
	// JSON shape is accepted and no structure is checked here.
	@Lob
	@Type(JsonType.class)
	@Column(name = "props_adicionales", columnDefinition = "json")
	private JsonNode additionalProperties;

	@Column(name = "kpi1", length = 50)
	private String kpi1;

	@Column(name = "kpi2", length = 50)
	private String kpi2;

	@Column(name = "kpi3", length = 50)
	private String kpi3;

	@Column(name = "url_imagen", length = 200)
	private String urlImage;

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrlBackoffice() {
		return urlBackoffice;
	}

	public void setUrlBackoffice(String urlBackoffice) {
		this.urlBackoffice = urlBackoffice;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public JsonNode getAdditionalProperties() {
		return additionalProperties;
	}

	public void setAdditionalProperties(JsonNode additionalProperties) {
		this.additionalProperties = additionalProperties;
	}

	public String getKpi1() {
		return kpi1;
	}

	public void setKpi1(String kpi1) {
		this.kpi1 = kpi1;
	}

	public String getKpi2() {
		return kpi2;
	}

	public void setKpi2(String kpi2) {
		this.kpi2 = kpi2;
	}

	public String getKpi3() {
		return kpi3;
	}

	public void setKpi3(String kpi3) {
		this.kpi3 = kpi3;
	}

	public String getUrlImage() {
		return urlImage;
	}

	public void setUrlImage(String urlImage) {
		this.urlImage = urlImage;
	}

	// Cascade ALL carries persist, merge and remove to the link rows, so deleting a service
	// deletes every destination link to it.
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "service")
	private final Set<DestinationService> destinationServices = new HashSet<>();

	public Set<DestinationService> getDestinationServices() {
		return destinationServices;
	}

	
	@Column(name = "heredable", columnDefinition = "boolean")
	private boolean heritable;

	public boolean isHeritable() {
		return heritable;
	}

	public void setHeritable(boolean heritable) {
		this.heritable = heritable;
	}
	
	
}

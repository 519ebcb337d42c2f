/*
 * Persists one authorization entry for a task tray. It pairs a required tray with a typed
 * identifier of up to 100 characters. Equality and hash use only the generated id.
 */
package com.qualadex.onesait.bpo.bpm.datamodel.entity;

import com.qualadex.onesait.bpo.bpm.datamodel.model.dto.enums.EnumTypeTrayAuthorization;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "tray_authorization")
@Builder
@ToString
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode(of = "id")
public class TrayAuthorization {

	@Id
	@GeneratedValue
	@Column(name = "id", updatable = false, nullable = false)
	private UUID id;

	/**
	 * TaskTray keeps no collection of authorizations, and no delete cascade is declared here, so
	 * each authorization is saved and removed on its own.
	 */
	@ManyToOne
	@JoinColumn(name = "task_tray_id", nullable = false, foreignKey = @ForeignKey(name = "fk_tray_authorization_task_tray"))
	private TaskTray taskTray;

	/**
	 * Stored by enum name, so renaming a constant breaks rows that are already saved.
	 */
	@Column(name = "type", nullable = true)
	@Enumerated(EnumType.STRING)
	private EnumTypeTrayAuthorization type;

	@Column(name = "identifier", length = 100, nullable = true)
	private String identifier;

}

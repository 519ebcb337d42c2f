/*
 * Persists a task tray: an optional unique identifier, a type, an optional service BPO and its set
 * of filters. Filters are loaded with the tray, and they are saved, updated and deleted through
 * it. Equality and hash use only the generated id.
 */
package com.qualadex.onesait.bpo.bpm.datamodel.entity;

import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.qualadex.onesait.bpo.bpm.datamodel.model.dto.enums.EnumTypeTaskTray;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "task_tray")
@Builder
@ToString
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode(of = "id")
public class TaskTray {

	@Id
	@GeneratedValue
	@Column(name = "id", updatable = false, nullable = false)
	private UUID id;

	@Column(name = "identifier", nullable = true, unique = true)
	private String identifier;

	/**
	 * Stored as the enum constant's name, so renaming a constant breaks rows that are already
	 * saved.
	 */
	@Column(name = "type", nullable = true)
	@Enumerated(EnumType.STRING)
	private EnumTypeTaskTray type;

	@ManyToOne
	@JoinColumn(name = "service_bpo_id", foreignKey = @ForeignKey(name = "fk_task_tray_service_bpo"))
	private ServiceBpo serviceBpo;

	/**
	 * Change filters through getFilters(), because Lombok makes no setter for a final field. A
	 * filter removed from the set is deleted. Each new filter needs its taskTray set, because that
	 * side owns the join column.
	 */
	@OneToMany(mappedBy = "taskTray", cascade = { CascadeType.ALL }, orphanRemoval = true, fetch = FetchType.EAGER)
	@JsonManagedReference
	private final Set<TaskFilter> filters = new HashSet<>();

}

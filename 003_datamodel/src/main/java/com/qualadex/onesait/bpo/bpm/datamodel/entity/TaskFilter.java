/*
 * Persists one typed key/value filter that belongs to a task tray. Trays own their filters through
 * a cascading HashSet. This class therefore defines equality and hashing by hand, so a filter
 * stays findable in that set both before and after saving gives it an id.
 */
package com.qualadex.onesait.bpo.bpm.datamodel.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.qualadex.onesait.bpo.bpm.datamodel.model.dto.enums.EnumTypeTaskFilter;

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
import jakarta.persistence.Table;

import java.util.UUID;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "task_filter")
@Builder
@ToString
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class TaskFilter {

	@Id
	@GeneratedValue
	@Column(name = "id", updatable = false, nullable = false)
	private UUID id;

	/**
	 * This owner is required and loaded eagerly. The database deletes a tray's filters when the
	 * tray is deleted. The field is left out of toString and JSON output.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@OnDelete(action = OnDeleteAction.CASCADE)
	@JoinColumn(name = "task_tray_id", nullable = false, foreignKey = @ForeignKey(name = "fk_task_tray_filter_task_tray"))
	@JsonManagedReference
	@JsonIgnore
	@ToString.Exclude
	private TaskTray taskTray;

	/**
	 * Stored as the enum constant's name, so renaming a constant breaks rows that are already
	 * saved.
	 */
	@Column(name = "filter_type", nullable = true)
	@Enumerated(EnumType.STRING)
	private EnumTypeTaskFilter filterType;

	@Column(name = "key")
	private String key;

	@Column(name = "value")
	private String value;

	/**
	 * Equal by id once saved; unsaved filters (null id) are equal only to themselves, so a tray's
	 * set keeps every new filter.
	 */
	@Override
	public boolean equals(Object o) {
		return this == o || (o instanceof TaskFilter other && id != null && id.equals(other.getId()));
	}

	@Override
	public int hashCode() {
		// A constant hash does not change when saving assigns the id. A hash taken from the id
		// would change then and strand the filter in the wrong HashSet bucket.
		return TaskFilter.class.hashCode();
	}

}

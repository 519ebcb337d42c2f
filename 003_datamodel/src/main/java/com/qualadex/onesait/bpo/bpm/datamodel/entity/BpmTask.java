/*
 * Maps rows of the bpm_task table to a JPA entity that names a task and ties it to one
 * BpmProcessType and one ServiceBpo, both required foreign keys with named constraints. Lombok
 * generates the accessors, builder, constructors and toString, and equality and hash code rest on
 * the id alone.
 */
package com.qualadex.onesait.bpo.bpm.datamodel.entity;

import static lombok.AccessLevel.PRIVATE;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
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
import lombok.experimental.FieldDefaults;

/**
 * The persistent class for the bpm_task database table.
 * 
 */
@Getter
@Setter
@Builder

@AllArgsConstructor
@NoArgsConstructor
@ToString
@FieldDefaults(level=PRIVATE)
@Entity

@Table(name="bpm_task")
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class BpmTask {
	
	/**
	 * The JPA provider generates this UUID on persist and the column is excluded from updates; it
	 * is the only field equals and hashCode compare.
	 */
	@Id
	@GeneratedValue
	@Column(name="id", updatable = false, nullable = false)
	@EqualsAndHashCode.Include
	private UUID id;
	
	//many-to-one association to BpmProcessType
	@ManyToOne
	@JoinColumn(name="bpm_process_type_id", referencedColumnName = "id", nullable = false, foreignKey = @ForeignKey(name = "fk_bpm_task_bpm_process_type"))
	private BpmProcessType bpmProcessType;

	/**
	 * The column definition makes this required and limits it to 50 characters.
	 */
	@Column(name="task_name", nullable = false, length = 50)
	private String taskName;
	
	//many-to-one association to ServiceBpo
	@ManyToOne
	@JoinColumn(name="service_bpo_id", referencedColumnName = "id", nullable = false, foreignKey = @ForeignKey(name = "fk_bpm_task_service_bpo"))
	private ServiceBpo serviceBpo;

}

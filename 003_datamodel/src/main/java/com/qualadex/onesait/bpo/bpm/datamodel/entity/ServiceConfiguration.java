/*
 * Stores one configuration property for a service BPO as a property name, an optional short value
 * and an optional structured JSON value. Equality and hash use only the generated id.
 */
package com.qualadex.onesait.bpo.bpm.datamodel.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.Map;
import java.util.UUID;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "service_configuration")
@Builder
@ToString
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode(of = "id")
public class ServiceConfiguration {

	@Id
	@GeneratedValue
	@Column(name = "id", updatable = false, nullable = false)
	private UUID id;

	/**
	 * No nullable setting is given, so under JPA's default the join column accepts rows with no
	 * service.
	 */
	@ManyToOne
	@JoinColumn(name = "service_bpo_id", foreignKey = @ForeignKey(name = "fk_service_configuration_service_bpo"))
	private ServiceBpo serviceBpo;

	@Column(name = "property", nullable = false, length = 50)
	private String property;

	@Column(name = "value", nullable = true, length = 200)
	private String value;

	/**
	 * Hibernate writes this map to a jsonb column as JSON and reads it back, so every value put in
	 * it must be JSON-serializable.
	 */
	@Column(name = "extended_value", columnDefinition = "jsonb")
	@JdbcTypeCode(SqlTypes.JSON)
	private Map<String, Object> extendedValue;

}

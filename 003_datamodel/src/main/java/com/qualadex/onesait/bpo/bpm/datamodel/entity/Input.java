/*
 * Persists one input received for a claim: a header, a sender address, a reception time and a
 * body, with an active flag. Each row must reference a claim through the fk_input_claim foreign
 * key, and every other column accepts null. Equality and hash use only the generated id.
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

import java.time.LocalDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "input")
@Builder
@ToString
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode(of = "id")
public class Input {

	@Id
	@GeneratedValue
	@Column(name = "id", updatable = false, nullable = false)
	private UUID id;

	@ManyToOne
	@JoinColumn(name = "id_claim", referencedColumnName = "id", nullable = false, foreignKey = @ForeignKey(name = "fk_input_claim"))
	private Claim claim;

	@Column(name = "header", nullable = true, length = 200)
	private String header;

	@Column(name = "from_mail", nullable = true, length = 100)
	private String fromMail;

	@Column(name = "reception_date", nullable = true)
	private LocalDateTime receptionDate;

	/**
	 * Mapped as TEXT, so a body is not cut to a column length the way the 200-character header is.
	 */
	@Column(name = "body", nullable = true, columnDefinition = "TEXT")
	private String body;

	@Column()
	private Boolean active;

}

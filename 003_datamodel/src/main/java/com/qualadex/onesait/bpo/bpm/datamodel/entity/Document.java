/*
 * Maps rows of the document table to a JPA entity describing a file attached to one required Task:
 * binary file id and URL, name, extension, timestamps, uploader, comment, type and an active flag.
 * Every column except the id and the task link accepts null, and equality and hash code use only
 * the id.
 */
package com.qualadex.onesait.bpo.bpm.datamodel.entity;

import com.qualadex.onesait.bpo.bpm.datamodel.model.dto.enums.EnumDocumentType;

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

import java.time.LocalDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The persistent class for the document database table.
 * 
 */
@Getter
@Setter
@Builder

@AllArgsConstructor
@NoArgsConstructor
@ToString
@Entity

@Table(name="document")
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class Document {

	/**
	 * The JPA provider generates this UUID on persist and never updates it.
	 */
	@Id
	@GeneratedValue
	@Column(name="id", updatable = false, nullable = false)
	@EqualsAndHashCode.Include
	private UUID id;
	
	//many-to-one association to Task
	@ManyToOne
	@JoinColumn(name="id_task", referencedColumnName = "id", nullable = false, foreignKey = @ForeignKey(name = "fk_attachment_task"))
	private Task task;

	@Column(name="id_binary_file", length = 300, nullable = true)
	private String idBinaryFile;

	/**
	 * Stored in the url_binary_file column, up to 250 characters.
	 */
	@Column(name="url_binary_file", length = 250, nullable = true)
	private String urlBinaryFiles;

	@Column(length = 250, nullable = true)
	private String name;
	
	@Column(length = 250, nullable = true)
	private String extension;

	/**
	 * No annotation fills this or the update date, so both stay null unless callers assign them.
	 */
	@Column(name="creation_date", nullable = true)
	private LocalDateTime creationDate;

	@Column(name="update_date", nullable = true)
	private LocalDateTime updateDate;

	@Column(name="uploaded_by", length = 250, nullable = true)
	private String uploadedBy;

	@Column(length = 250, nullable = true)
	private String comment;
	
	/**
	 * Stored as the enum constant's name, so renaming a constant changes the written value and
	 * stops existing rows from loading.
	 */
	@Column(name="document_type", nullable = true)
	@Enumerated(EnumType.STRING)
	private EnumDocumentType documentType;
	
	/**
	 * Nullable Boolean whose column name comes from the field, so it may be true, false or unset.
	 */
	@Column
	private Boolean active;

}

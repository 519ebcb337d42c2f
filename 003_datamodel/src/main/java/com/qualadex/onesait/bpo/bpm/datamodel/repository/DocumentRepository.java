/*
 * Spring Data JPA repository for Document entities, listing the documents attached to a task with
 * optional narrowing by active flag and document type.
 */
package com.qualadex.onesait.bpo.bpm.datamodel.repository;

import com.qualadex.onesait.bpo.bpm.datamodel.entity.Document;
import com.qualadex.onesait.bpo.bpm.datamodel.entity.Task;
import com.qualadex.onesait.bpo.bpm.datamodel.model.dto.enums.EnumDocumentType;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DocumentRepository extends JpaRepository<Document, UUID> {
	
	List<Document> findByTask(Task task);
	List<Document> findByTaskAndActive(Task task, Boolean active);
	/**
	 * The derived query ANDs all three arguments; a null active or type argument becomes an IS
	 * NULL condition rather than being ignored.
	 */
	List<Document> findByTaskAndActiveAndDocumentType(Task task, Boolean active, EnumDocumentType documentType);
	
}

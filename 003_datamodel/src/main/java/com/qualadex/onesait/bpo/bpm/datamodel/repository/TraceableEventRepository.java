/*
 * Spring Data JPA repository for TraceableEvent entities, listing a task's events or fetching the
 * one event of a given type.
 */
package com.qualadex.onesait.bpo.bpm.datamodel.repository;

import com.qualadex.onesait.bpo.bpm.datamodel.entity.Task;
import com.qualadex.onesait.bpo.bpm.datamodel.entity.TraceableEvent;
import com.qualadex.onesait.bpo.bpm.datamodel.model.dto.enums.EnumTraceableEventType;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TraceableEventRepository extends JpaRepository<TraceableEvent, UUID> {
		
	/**
	 * Returns empty when the task has no event of that type; two or more matching events make this
	 * lookup throw.
	 */
	Optional<TraceableEvent> findByTaskAndEventType(Task task, EnumTraceableEventType enumTraceableEventType);
	
	List<TraceableEvent> findByTask(Task task);
	
}

/*
 * Spring Data JPA repository for BpmTask entities, adding a lookup by task name that returns empty
 * when no task matches.
 */
package com.qualadex.onesait.bpo.bpm.datamodel.repository;

import com.qualadex.onesait.bpo.bpm.datamodel.entity.BpmTask;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BpmTaskRepository extends JpaRepository<BpmTask, UUID> {
	
	
	Optional<BpmTask> findByTaskName(String taskName);
	
	
	
}

/*
 * Spring Data JPA repository for ClaimInternalStatusLog entities keyed by UUID, with only the
 * inherited CRUD methods.
 */
package com.qualadex.onesait.bpo.bpm.datamodel.repository;

import com.qualadex.onesait.bpo.bpm.datamodel.entity.ClaimInternalStatusLog;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ClaimInternalStatusLogRepository extends JpaRepository<ClaimInternalStatusLog, UUID> {
	
	
	
}

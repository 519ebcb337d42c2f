/*
 * Spring Data JPA repository for ClaimSyncLog entities keyed by UUID, adding a lookup by case
 * number that yields empty when no log matches.
 */
package com.qualadex.onesait.bpo.bpm.datamodel.repository;

import com.qualadex.onesait.bpo.bpm.datamodel.entity.ClaimSyncLog;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ClaimSyncLogRepository extends JpaRepository<ClaimSyncLog, UUID> {
		
		@Override
		<S extends ClaimSyncLog> S save(S entity);
		
		<S extends ClaimSyncLog> Optional<S> findById(UUID id);
		
		Optional<ClaimSyncLog> findByCaseNumber(String caseNumber);
	
}

/*
 * Spring Data JPA repository for BpmProcessVariable entities, which are read and bulk-deleted by
 * the id of their process type.
 */
package com.qualadex.onesait.bpo.bpm.datamodel.repository;

import com.qualadex.onesait.bpo.bpm.datamodel.entity.BpmProcessVariable;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface BpmProcessVariableRepository extends JpaRepository<BpmProcessVariable, UUID> {

	
	/**
	 * The underscore makes Spring Data traverse the bpmProcessType association and match on its
	 * id.
	 */
	List<BpmProcessVariable> findByBpmProcessType_Id(UUID id);
	
	@Modifying
    @Query("DELETE FROM BpmProcessVariable bpv WHERE bpv.bpmProcessType.id = :bpmProcessTypeId")
    void deleteByProcessTypeId(@Param("bpmProcessTypeId") UUID bpmProcessTypeId);
}

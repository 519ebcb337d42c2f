/*
 * Spring Data JPA repository for Action entities keyed by UUID, with derived lookups by case
 * number and by owning Claim.
 */
package com.qualadex.onesait.bpo.bpm.datamodel.repository;

import com.qualadex.onesait.bpo.bpm.datamodel.entity.Action;
import com.qualadex.onesait.bpo.bpm.datamodel.entity.Claim;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ActionRepository extends JpaRepository<Action, UUID> {
	
	@Override
	<S extends Action> S save(S entity);
	
	<S extends Action> Optional<S> findById(UUID id);
	
	/**
	 * Returns empty when no action has the case number; more than one match makes Spring Data
	 * throw.
	 */
	Optional<Action> findByCaseNumber(String caseNumber);
	
	List<Action> findByClaim(Claim claim);
	
}

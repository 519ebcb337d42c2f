/*
 * Spring Data JPA repository for Claim entities keyed by UUID. It finds claims by case number,
 * task or active flag, and it can list case numbers without loading whole entities.
 */
package com.qualadex.onesait.bpo.bpm.datamodel.repository;

import com.qualadex.onesait.bpo.bpm.datamodel.entity.Claim;
import com.qualadex.onesait.bpo.bpm.datamodel.entity.Task;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ClaimRepository extends JpaRepository<Claim, UUID> {
	
	@Override
	<S extends Claim> S save(S entity);
	
	@Override
	Optional<Claim> findById(UUID id);
	
	/**
	 * Matches active and inactive claims alike; more than one claim with the number makes the
	 * Optional lookup throw.
	 */
	Optional<Claim> findByCaseNumber(String caseNumber);
	
	Optional<Claim> findByTask(Task task);
	
	@Query(value = "SELECT c FROM Claim c WHERE c.active = :active")
	Optional<List<Claim>> findClaimByActive(@Param("active") Boolean active);
	
	/**
	 * LIKE treats % and _ in the argument as wildcards, so a pattern may be passed; a plain string
	 * matches only that exact case number, and only on active claims.
	 */
	@Query(value = "SELECT c FROM Claim c WHERE c.active = true and c.caseNumber LIKE :cnumber")
	Optional<Claim> findByActiveCaseNumber(@Param("cnumber") String caseNumber);	
	
	/**
	 * Returns only the non-null case numbers of active claims, as a list of strings.
	 */
	@Query(value = "SELECT c.caseNumber FROM Claim c WHERE c.active = true and c.caseNumber IS NOT NULL")
	List<String> findAllCaseNumberByActive();
		
	/**
	 * Same as the active-only variant but covers every claim; nulls are still excluded.
	 */
	@Query(value = "SELECT c.caseNumber FROM Claim c WHERE c.caseNumber IS NOT NULL")
	List<String> findAllCaseNumber();
	
}

/*
 * Spring Data JPA repository for Input entities keyed by UUID, adding a lookup of the input that
 * belongs to a claim.
 */
package com.qualadex.onesait.bpo.bpm.datamodel.repository;

import com.qualadex.onesait.bpo.bpm.datamodel.entity.Claim;
import com.qualadex.onesait.bpo.bpm.datamodel.entity.Input;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface InputRepository extends JpaRepository<Input, UUID> {

		@Override
		<S extends Input> S save(S entity);

		/**
		 * Returns null when the claim has no input, and throws when more than one input matches.
		 */
		Input findByClaim(Claim claim);

		<S extends Input> Optional<S> findById(UUID id);

}

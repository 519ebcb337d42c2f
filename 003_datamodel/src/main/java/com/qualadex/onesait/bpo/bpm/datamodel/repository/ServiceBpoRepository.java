/*
 * Spring Data JPA repository for ServiceBpo entities; the getServiceBpoByIdentifier prefix is
 * parsed like findBy and returns empty when no identifier matches.
 */
package com.qualadex.onesait.bpo.bpm.datamodel.repository;

import com.qualadex.onesait.bpo.bpm.datamodel.entity.ServiceBpo;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ServiceBpoRepository extends JpaRepository<ServiceBpo, UUID> {
	
	Optional<ServiceBpo> getServiceBpoByIdentifier(String identifier);
	
	
}

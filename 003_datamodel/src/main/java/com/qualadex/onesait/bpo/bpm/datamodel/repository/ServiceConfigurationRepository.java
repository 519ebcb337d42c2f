/*
 * Spring Data JPA repository for ServiceConfiguration entities, looking up one entry by its
 * ServiceBpo and property name and returning empty when none matches.
 */
package com.qualadex.onesait.bpo.bpm.datamodel.repository;

import com.qualadex.onesait.bpo.bpm.datamodel.entity.ServiceBpo;
import com.qualadex.onesait.bpo.bpm.datamodel.entity.ServiceConfiguration;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ServiceConfigurationRepository extends JpaRepository<ServiceConfiguration, UUID> {
		
		Optional<ServiceConfiguration> findByServiceBpoAndProperty(ServiceBpo serviceBpo, String property);

	}

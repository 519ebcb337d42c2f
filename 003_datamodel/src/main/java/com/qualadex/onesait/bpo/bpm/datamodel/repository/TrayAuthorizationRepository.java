/*
 * Spring Data JPA repository for TrayAuthorization entities, listing those whose taskTray
 * association has the given id.
 */
package com.qualadex.onesait.bpo.bpm.datamodel.repository;

import com.qualadex.onesait.bpo.bpm.datamodel.entity.TrayAuthorization;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TrayAuthorizationRepository extends JpaRepository<TrayAuthorization, UUID> {
	
	List<TrayAuthorization> findByTaskTray_Id(UUID id);
	
	
}

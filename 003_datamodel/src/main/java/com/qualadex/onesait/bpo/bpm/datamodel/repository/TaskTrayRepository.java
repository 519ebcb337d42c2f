/*
 * Spring Data JPA repository for TaskTray entities, paging, listing and counting trays per
 * ServiceBpo.
 */
package com.qualadex.onesait.bpo.bpm.datamodel.repository;

import com.qualadex.onesait.bpo.bpm.datamodel.entity.ServiceBpo;
import com.qualadex.onesait.bpo.bpm.datamodel.entity.TaskTray;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface TaskTrayRepository extends JpaRepository<TaskTray, UUID> {
	
	/**
	 * Derived query over the serviceBpo association (the lowercase s still resolves to the
	 * property), returning one page of trays.
	 */
	Page<TaskTray> findByserviceBpo(ServiceBpo serviceBpo, Pageable pageable);


	/**
	 * A null bpoId makes the condition true, so every tray is returned; the cast lets the database
	 * type a null uuid parameter.
	 */
	@Query("SELECT tt FROM TaskTray tt "
			+ "WHERE ((cast(:bpoid as uuid) is null ) or tt.serviceBpo.id = :bpoid)")
	List<TaskTray> findByserviceBpo(
			@Param("bpoid") UUID bpoId
			);
	
	Long countByserviceBpo(ServiceBpo serviceBpo);

}

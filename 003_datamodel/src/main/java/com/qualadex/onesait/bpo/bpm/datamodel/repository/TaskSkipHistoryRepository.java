/*
 * Spring Data JPA repository for TaskSkipHistory entities, searched through one JPQL query in
 * which every filter can be switched off.
 */
package com.qualadex.onesait.bpo.bpm.datamodel.repository;

import com.qualadex.onesait.bpo.bpm.datamodel.entity.TaskSkipHistory;

import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface TaskSkipHistoryRepository extends JpaRepository<TaskSkipHistory, UUID> {

	
	/**
	 * Each filter is optional: a null argument makes its OR branch true, so that condition drops
	 * out, and the casts let the database type a null parameter. The userId matches as a
	 * substring, and the before/after bounds are exclusive; for example, after 1 Jan and before 31
	 * Jan keeps only records created strictly between those two dates.
	 */
	@Query("SELECT tsh FROM TaskSkipHistory tsh "
			+ "WHERE (:us is null or tsh.userId LIKE %:us%) "
			+ "AND ((cast(:ffh as date) is null ) or tsh.creationDate < :ffh) "
			+ "AND((cast(:ffd as date)is null ) or tsh.creationDate > :ffd) "
			+ "AND((cast(:ff as date)is null ) or tsh.creationDate = :ff) "
			+ "AND((cast(:tshid as uuid) is null ) or tsh.id = :tshid) "
			+ "AND((cast(:tshtid as uuid) is null ) or tsh.task.id = :tshtid)")
	List<TaskSkipHistory> findAllWithFilters(
				@Param("us") String userId, 
				@Param("ffh") LocalDateTime creationDateBefore,
				@Param("ffd") LocalDateTime creationDateAfter,
				@Param("ff")  LocalDateTime creationDate,
				@Param("tshid") UUID taskSkipHistoryId,
				@Param("tshtid")  UUID taskId
			);
	
}

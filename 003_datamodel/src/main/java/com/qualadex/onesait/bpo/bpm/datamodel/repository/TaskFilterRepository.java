/*
 * Spring Data JPA repository for TaskFilter entities, reading and deleting the filters that belong
 * to a task tray. Native queries take the tray id as a string, while the JPQL methods take the
 * TaskTray entity.
 */
package com.qualadex.onesait.bpo.bpm.datamodel.repository;

import com.qualadex.onesait.bpo.bpm.datamodel.entity.TaskFilter;
import com.qualadex.onesait.bpo.bpm.datamodel.entity.TaskTray;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface TaskFilterRepository extends JpaRepository<TaskFilter, UUID> {


    /**
     * The string id is cast to uuid in SQL. The "-- #pageable" line gives Spring Data a place to
     * append sorting and paging to the native query, and countQuery supplies the total that the
     * Page reports.
     */
    @Query(value = "SELECT * FROM task_filter tf WHERE tf.task_tray_id = cast(:taskTray as uuid) ORDER BY id \n-- #pageable\n",
            countQuery = "SELECT count(*) FROM task_filter tf WHERE tf.task_tray_id = cast(:taskTray as uuid)",
            nativeQuery = true
    )
    Page<TaskFilter> findByTaskTray(@Param("taskTray") String taskTray, Pageable pageable);
    
    @Query(value = "SELECT * FROM task_filter tf WHERE tf.task_tray_id = cast(:taskTray as uuid)",
            nativeQuery = true
    )
    List<TaskFilter> findAllByTaskTray(@Param("taskTray") String taskTray);
    
    /**
     * JPQL bulk delete of every filter on the tray; it needs an active transaction and skips
     * entity cascades and lifecycle callbacks.
     */
    @Modifying
    @Query("DELETE FROM TaskFilter tf WHERE tf.taskTray = :taskTray")
    void deleteAllByTaskTrayId(@Param("taskTray") TaskTray taskTray);

    /**
     * Derived overload that matches on the TaskTray association instead of a string id.
     */
    List<TaskFilter> findByTaskTray(TaskTray taskTray);
    
	/**
	 * Replaces the inherited deleteById with a direct JPQL delete, so the entity is not loaded
	 * before removal; it needs an active transaction.
	 */
	@Override
	@Modifying
    @Query("DELETE FROM TaskFilter tf WHERE tf.id = :id")
    void deleteById(@Param("id") UUID id);
}

package com.qualadex.onesait.notification.repositories;

import com.qualadex.onesait.notification.model.Communication;

import jakarta.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Communication repository
 */
public interface CommunicationRepository extends JpaRepository<Communication, String> {

	/**
	 * Get the communication stored in the database
	 *
	 * @param communicationType communication type
	 * @return stored communication
	 */
	Communication findByTypeIgnoreCase(String communicationType);

	/**
	 * Remove the communication referring to the communication type from the database
	 *
	 * @param communicationType communication type
	 */
	@Transactional
	@Modifying
	@Query("delete from Communication c where c.type= :communicationType")
	void deleteByType(@Param("communicationType") String communicationType);
}

package com.qualadex.onesait.notification.repositories;

import com.qualadex.onesait.notification.model.Subscription;

import jakarta.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Subscription repository
 */
public interface SubscriptionRepository extends JpaRepository<Subscription, String>, JpaSpecificationExecutor<Subscription> {

	/**
	 * Get the subscription stored in the database
	 *
	 * @param notificationEndpoint notification endpoint
	 * @return stored subscription
	 */
	Subscription findByNotificationEndpoint(String notificationEndpoint);

	/**
	 * Get the subscription stored in the database
	 *
	 * @param subscriberId subscriber id
	 * @return stored subscription
	 */
	Subscription findBySubscriberId(String subscriberId);

	/**
	 * Remove the subscription referring to the subscriber id from the database
	 *
	 * @param subscriberId subscriber id
	 */
	@Transactional
	@Modifying
	@Query("delete from Subscription s where s.subscriberId= :subscriberId")
	void deleteBySubscriberId(@Param("subscriberId") String subscriberId);
}

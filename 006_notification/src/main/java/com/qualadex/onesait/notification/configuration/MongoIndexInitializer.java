/*
 * Creates the MongoDB indexes for the Notification and NativeDeviceNotification collections when
 * the Spring bean is initialised. Each call goes through MongoTemplate.indexOps for the named
 * collection, and ensureIndex creates an index only when no index with that definition exists, so
 * repeated starts do not add duplicates.
 */
package com.qualadex.onesait.notification.configuration;

import jakarta.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort.Direction;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.index.Index;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class MongoIndexInitializer {

	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * Runs once, after mongoTemplate is injected. An exception here aborts bean creation, and with
	 * it application start. One example is existing documents that break a unique index.
	 */
	@PostConstruct
	public void ensureIndexes() {

		log.info("Ensuring MongoDB indexes on Notification collection");
		mongoTemplate.indexOps("Notification").ensureIndex(new Index().on("timestamp", Direction.DESC));
		// Unique compound index: each notificationId may appear once per subscriberId, and a
		// second document with the same pair is rejected.
		mongoTemplate.indexOps("Notification")
				.ensureIndex(new Index().on("notificationId", Direction.DESC).on("subscriberId", Direction.DESC).unique());
		mongoTemplate.indexOps("Notification").ensureIndex(new Index().on("notificationId", Direction.DESC));
		mongoTemplate.indexOps("Notification")
				.ensureIndex(new Index().on("subscriberId", Direction.DESC).on("acknowledged", Direction.DESC));
		mongoTemplate.indexOps("Notification")
				.ensureIndex(new Index().on("origin", Direction.DESC).on("destination", Direction.DESC));
		mongoTemplate.indexOps("Notification").ensureIndex(new Index().on("chatId", Direction.DESC));
		mongoTemplate.indexOps("Notification").ensureIndex(new Index().on("categories", Direction.DESC));
	
		log.info("Ensuring MongoDB indexes on NativeDeviceNotification collection");
		// Unique on notificationId alone, so only one native device notification can hold a given
		// notificationId.
		mongoTemplate.indexOps("NativeDeviceNotification").ensureIndex(new Index().on("notificationId", Direction.DESC).unique());
		mongoTemplate.indexOps("NativeDeviceNotification").ensureIndex(new Index().on("tags", Direction.DESC));
		mongoTemplate.indexOps("NativeDeviceNotification").ensureIndex(new Index().on("categories", Direction.DESC));
	}

}

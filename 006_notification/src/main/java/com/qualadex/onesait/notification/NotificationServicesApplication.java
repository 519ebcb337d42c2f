/*
 * Starts the notification service as a Spring Boot application. It scans its package eagerly and
 * turns on caching, JPA and MongoDB auditing, and asynchronous method execution.
 */
package com.qualadex.onesait.notification;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.data.jpa.repository.config.EnableJpaAuditing;
import org.springframework.data.mongodb.config.EnableMongoAuditing;
import org.springframework.scheduling.annotation.EnableAsync;

@SpringBootApplication
@EnableAutoConfiguration
@EnableCaching
@ComponentScan( basePackages = "com.qualadex.onesait.notification" , lazyInit=false)
@EnableJpaAuditing
@EnableMongoAuditing
@EnableAsync
public class NotificationServicesApplication {

    public static void main(String[] args) {

        // Builds the application context from this class's configuration and passes the
        // command-line arguments on as property sources.
        SpringApplication.run(NotificationServicesApplication.class, args);
    }
}

/*
 * Starts the Spring Boot application with caching and JPA auditing switched on. Its component scan
 * covers the com.qualadex.onesait.segittur package tree, and it imports the audit setup from
 * AuditConfigLoader.
 */
package com.qualadex.onesait.segittur;

import com.qualadex.onesait.audit.configuration.AuditConfigLoader;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Import;
import org.springframework.data.jpa.repository.config.EnableJpaAuditing;

/**
 * Setting lazyInit to false turns off lazy initialisation by default for the beans found by the
 * component scan.
 */
@SpringBootApplication
@EnableAutoConfiguration
@EnableCaching
@ComponentScan(basePackages = "com.qualadex.onesait.segittur", lazyInit = false)
@Import(AuditConfigLoader.class)
@EnableJpaAuditing
public class SecurityServicesApplication {
	public static void main(String[] args) {
		SpringApplication.run(SecurityServicesApplication.class, args);

	}

}

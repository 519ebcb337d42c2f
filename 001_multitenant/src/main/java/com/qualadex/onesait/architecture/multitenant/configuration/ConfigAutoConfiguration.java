/*
 * Turns on Spring Boot auto-configuration but excludes its DataSource, Hibernate JPA and
 * DataSource transaction-manager setup, so Boot builds no single default database connection,
 * entity manager or transaction manager for the application.
 */
package com.qualadex.onesait.architecture.multitenant.configuration;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableAutoConfiguration(exclude = { DataSourceAutoConfiguration.class, HibernateJpaAutoConfiguration.class, DataSourceTransactionManagerAutoConfiguration.class })
public class ConfigAutoConfiguration {

}

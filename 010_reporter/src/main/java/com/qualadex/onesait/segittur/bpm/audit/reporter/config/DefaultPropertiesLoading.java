/*
 * Loads bpm_audit.properties and scans the com.qualadex.onesait packages, registering the
 * listener, whenever the docker profile is not active.
 */
package com.qualadex.onesait.segittur.bpm.audit.reporter.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.PropertySource;

@Configuration
@PropertySource("classpath:bpm_audit.properties")
@Profile("!docker")
@ComponentScan("com.qualadex.onesait")
public class DefaultPropertiesLoading {
}

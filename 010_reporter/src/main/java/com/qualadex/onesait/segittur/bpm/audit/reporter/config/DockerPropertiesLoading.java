/*
 * Active only under the docker profile, it loads bpm_audit-docker.properties instead and scans the
 * same packages, so exactly one property set feeds the listener.
 */
package com.qualadex.onesait.segittur.bpm.audit.reporter.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.PropertySource;

@Configuration
@PropertySource("classpath:bpm_audit-docker.properties")
@Profile("docker")
@ComponentScan("com.qualadex.onesait")
public class DockerPropertiesLoading {
}

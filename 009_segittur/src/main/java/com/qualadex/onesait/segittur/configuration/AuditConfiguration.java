/*
 * Sends audit events as JSON to a central audit service over HTTP. The constructor builds one
 * RestClient bound to the audit-centralizer.url property. The AuditLogHandler bean logs each event
 * at debug level and then posts it through sendAuditLog.
 */
package com.qualadex.onesait.segittur.configuration;

import com.qualadex.onesait.audit.handler.AuditLogHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestClient;

@Configuration
@Lazy
public class AuditConfiguration {

    private final RestClient restClient;
    private static final Logger log = LoggerFactory.getLogger(AuditConfiguration.class);

    public AuditConfiguration(@Value("${audit-centralizer.url}") String baseUrl) {
        // Construimos el RestClient.Builder y creamos el RestClient
        this.restClient = RestClient.builder()
            .baseUrl(baseUrl)
            .build();
    }

    @Bean
    @Lazy
    public AuditLogHandler auditLogHandler() {
        // The handler is written as a lambda, so AuditLogHandler has a single abstract method that
        // receives the JSON string.
        return (auditLogJson) -> {
            log.debug("[AUDIT] " + auditLogJson);
            sendAuditLog(auditLogJson);
        };
    }

    /**
     * Posts the JSON to /audit/api/insert, resolved against the base URL, and discards the
     * response body. Any exception, including the one retrieve raises for an error status, is
     * logged and swallowed, so the caller carries on.
     */
    public void sendAuditLog(String auditLogJson) {
        try {
            restClient.post()
                .uri("/audit/api/insert")
                .contentType(MediaType.APPLICATION_JSON)
                .body(auditLogJson)
                .retrieve()
                .toBodilessEntity();
        } catch(Exception e) {
            log.error("Could not send audit event", e);
        }
    }
}

/*
 * Sink for each audit record, passed in as pretty-printed JSON text.
 */
package com.qualadex.onesait.audit.handler;

import org.springframework.context.annotation.Lazy;

@Lazy
public interface AuditLogHandler {
    void handle(String log);
}

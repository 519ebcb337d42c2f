/*
 * Wraps each method that carries the AuditEvent annotation, runs it, and reports the outcome as a
 * JSON event to a central audit endpoint. auditAround decides whether to audit at all. sendAudit
 * builds one ObjectNode step by step: first the fixed fields and the user named in the token that
 * BearerTokenContextHolder holds, then details from the method's first argument and its return
 * value, then a message and a raw copy of that argument. The node is posted on a background
 * thread, so the audited call is not kept waiting, and any error while building or sending is only
 * logged.
 */
package com.qualadex.onesait.notification.audit;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.qualadex.onesait.notification.dto.AuditEvent;
import com.qualadex.onesait.notification.dto.ChatNotificationDTO;
import com.qualadex.onesait.notification.dto.MailNotificationDTO;
import com.qualadex.onesait.notification.dto.NotificationDTO;
import com.qualadex.onesait.notification.dto.PaginatedNotificationResponse;
import com.qualadex.onesait.notification.dto.SubscriptionDTO;
import com.qualadex.onesait.notification.security.BearerTokenContextHolder;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Slf4j
@Aspect
@Component
@RequiredArgsConstructor
public class AuditAspect {

    /**
     * Created directly rather than injected, so both carry default settings, not any
     * application-configured ones.
     */
    private final RestTemplate restTemplate = new RestTemplate();
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * If this is empty, events are still built but sendToAuditCentralizer skips the post.
     */
    @Value("${audit.centralizer.url}")
    private String auditCentralizerUrl;
    /**
     * When false, auditAround runs the method with no audit record at all.
     */
    @Value("${audit.centralizer.enabled}")
    private boolean auditCentralizerEnabled;

    /**
     * The annotation instance is bound to auditEvent, so its component, service and operation type
     * feed the event. Only Exception subclasses are caught here; other Throwables pass through
     * with no audit record. A failure is audited before it is rethrown, so the caller still gets
     * the original exception.
     */
    @Around("@annotation(auditEvent)")
    public Object auditAround(ProceedingJoinPoint joinPoint, AuditEvent auditEvent) throws Throwable {
        Object result = null;
        String errorMessage = null;

        log.info("Sending to audit");

        if (auditCentralizerEnabled) {
            try {
                result = joinPoint.proceed();
                log.info("Sending to audit {}", result);

                sendAudit(joinPoint, result, auditEvent, "SUCCESS", null);

                return result;
            } catch (Exception e) {
                errorMessage = e.getMessage();

                sendAudit(joinPoint, null, auditEvent, "ERROR", errorMessage);
                throw e;
            }
        }
        return joinPoint.proceed();
    }

    /**
     * The catch keeps any failure in building or sending from reaching the audited method's
     * caller. Later steps overwrite earlier keys: result fields replace argument fields of the
     * same name, and addDataNode can replace chat_id or subscriber. On ERROR the result is null,
     * so result enrichment adds nothing.
     */
    private void sendAudit(JoinPoint joinPoint, Object result, AuditEvent auditEvent, String outcome, String errorMessage) {
        try {
            ObjectNode auditEventNode = createBaseAuditNode(auditEvent, outcome);

            Object[] args = joinPoint.getArgs();
            if (args.length > 0) {
                enrichAuditNodeFromArgs(auditEventNode, args[0]);
            }

            Object resultBody = extractBody(result);
            enrichAuditNodeFromResult(auditEventNode, resultBody);

            auditEventNode.put("message_data", buildMessage(auditEvent.operationType(), outcome, errorMessage));
            addDataNode(auditEventNode, args.length > 0 ? args[0] : null, auditEvent.operationType());

            sendToAuditCentralizer(auditEventNode);
        } catch (Exception e) {
            log.error("Failed to send audit event to Audit Centralizer", e);
        }
    }

    /**
     * Holds the fields common to every event; the user is whatever the token currently held by
     * BearerTokenContextHolder names.
     */
    private ObjectNode createBaseAuditNode(AuditEvent auditEvent, String outcome) {
        ObjectNode node = objectMapper.createObjectNode();
        node.put("component", auditEvent.component());
        node.put("service", auditEvent.service());
        node.put("remote_address", "127.0.0.1");
        node.put("operation_type", auditEvent.operationType());
        node.put("operation_result", outcome);
        node.put("user", extractUsernameFromToken(BearerTokenContextHolder.getToken()));

        long timestamp = System.currentTimeMillis();
        node.put("timestamp_data", timestamp);
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The X
        // pattern appends the zone offset, written as Z when the default zone is UTC.
        node.put("formatted_timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX").format(new Date(timestamp)));

        return node;
    }

    private void enrichAuditNodeFromArgs(ObjectNode node, Object arg) {
        // Each subscription field becomes a property under topics, keyed by its field name.
        if (arg instanceof SubscriptionDTO dto) {
            putIfNotNull(node, "subscriber", dto.getSubscriberId());
            if (dto.getSubscriptionFields() != null) {
                ObjectNode topicsNode = objectMapper.createObjectNode();
                dto.getSubscriptionFields().forEach(topicsNode::put);
                node.set("topics", topicsNode);
            }
        } else if (arg instanceof NotificationDTO notif) {
            putNotificationInfo(node, notif);
        } else if (arg instanceof PaginatedNotificationResponse response) {
            addNotificationList(node, response.getNotifications());
        }
    }

    private void enrichAuditNodeFromResult(ObjectNode node, Object resultBody) {
        if (resultBody instanceof NotificationDTO notif) {
            putNotificationInfo(node, notif);
        } else if (resultBody instanceof PaginatedNotificationResponse response) {
            addNotificationList(node, response.getNotifications());
        }
    }

    /**
     * The common sender fields are written first, then those specific to chat or mail subtypes.
     */
    private void putNotificationInfo(ObjectNode node, NotificationDTO notif) {
        putIfNotNull(node, "notification_id", notif.getNotificationId());
        putIfNotNull(node, "sender", notif.getOrigin());

        if (notif instanceof ChatNotificationDTO chat) {
            putIfNotNull(node, "chat_id", chat.getChatId());
            putIfNotNull(node, "destination", chat.getDestination());
        } else if (notif instanceof MailNotificationDTO mail) {
            putIfNotNull(node, "receiver", mail.getTo());
        }
    }

    /**
     * A null or empty list leaves no notifications key at all, rather than an empty array.
     */
    private void addNotificationList(ObjectNode node, List<NotificationDTO> notifs) {
        if (notifs == null || notifs.isEmpty()) return;
        ArrayNode array = objectMapper.createArrayNode();
        for (NotificationDTO notif : notifs) {
            ObjectNode notifNode = objectMapper.createObjectNode();
            putNotificationInfo(notifNode, notif);
            array.add(notifNode);
        }
        node.set("notifications", array);
    }

    /**
     * ERROR takes priority over the operation type, e.g. a failed SUBSCRIBE with message timeout
     * gives "Error: timeout". An unknown type such as X gives "Operation X performed."
     */
    private String buildMessage(String opType, String outcome, String errorMessage) {
        if ("ERROR".equals(outcome)) {
            return "Error: " + errorMessage;
        }

        return switch (opType) {
            case "SUBSCRIBE" -> "User successfully subscribed.";
            case "UNSUBSCRIBE" -> "User unsubscribed.";
            case "SEND_NOTIFICATION" -> "Notification sent.";
            case "GET_NOTIFICATIONS" -> "User retrieved notifications.";
            case "OPEN_CHAT" -> "Chat opened.";
            case "CLOSE_CHAT" -> "Chat closed.";
            case "MARK_AS_READ" -> "Notification marked as read.";
            case "MARK_AS_READ_CHAT" -> "Chat marked as read.";
            default -> "Operation " + opType + " performed.";
        };
    }

    /**
     * Stores the first argument as data: an object tree is kept as it is, and a scalar is wrapped
     * as {"value": ...}. For example, OPEN_CHAT called with the id c1 gives data {"value":"c1"}
     * and sets chat_id to c1, overwriting any earlier chat_id.
     */
    private void addDataNode(ObjectNode node, Object arg, String opType) {
        JsonNode rawData = objectMapper.valueToTree(arg);
        ObjectNode wrapper = objectMapper.createObjectNode();

        if (rawData != null && rawData.isObject()) {
            node.set("data", rawData);
        } else {
            wrapper.set("value", rawData);
            node.set("data", wrapper);
        }

        JsonNode dataNode = node.get("data");
        if (dataNode != null && dataNode.has("value")) {
            String value = dataNode.get("value").asText();
            switch (opType) {
                case "OPEN_CHAT", "CLOSE_CHAT", "MARK_AS_READ_CHAT" -> node.put("chat_id", value);
                case "UNSUBSCRIBE" -> node.put("subscriber", value);
            }
        }
    }

    /**
     * Unwraps ResponseEntity so that controller-style returns and plain returns are inspected the
     * same way.
     */
    private Object extractBody(Object result) {
        return (result instanceof ResponseEntity<?> responseEntity) ? responseEntity.getBody() : result;
    }

    private void putIfNotNull(ObjectNode node, String key, String value) {
        if (value != null) {
            node.put(key, value);
        }
    }

    /**
     * Returns unknown for a missing or unparsable token; a token with no username claim yields
     * null.
     */
    private String extractUsernameFromToken(String token){

        if (token == null || token.isEmpty()) {
            return "unknown";
        }

        // For header.payload.signature the substring keeps "header.payload.", the unsigned form
        // that parseClaimsJwt accepts. A token with no dot becomes empty, fails to parse and maps
        // to unknown.
        try {
            // Only the user label is read: the signature is cut off and not verified, as no key is held here
            Claims claims = Jwts.parserBuilder().build().parseClaimsJwt(token.substring(0, token.lastIndexOf('.') + 1)).getBody();

            return claims.get("username", String.class);
        } catch (Exception e) {
            log.warn("Could not extract username from token", e);
            return "unknown";
        }

    }

    /**
     * runAsync without an executor uses the common ForkJoinPool, so the audited call returns
     * before the post finishes. RestTemplate's default error handler throws on 4xx and 5xx, and
     * those land in the catch; the warning branch only sees other non-2xx statuses.
     */
    private void sendToAuditCentralizer(JsonNode payload) {
        CompletableFuture.runAsync(() -> {
            try {
                if (auditCentralizerUrl != null && !auditCentralizerUrl.isEmpty()) {
                    HttpHeaders headers = new HttpHeaders();
                    headers.setContentType(MediaType.APPLICATION_JSON);
                    HttpEntity<JsonNode> requestEntity = new HttpEntity<>(payload, headers);
                    ResponseEntity<Void> response = restTemplate.postForEntity(auditCentralizerUrl, requestEntity, Void.class);
                    if (!response.getStatusCode().is2xxSuccessful()) {
                        log.warn("Audit Centralizer responded with non-OK status: {}", response.getStatusCodeValue());
                    } else {
                        log.debug("Audit sent to centralizer successfully");
                    }
                }
            } catch (Exception e) {
                log.error("Error sending audit to centralizer", e);
            }
        });
    }
}

/*
 * Turns engine history events into audit records and posts them as JSON to a configured
 * centralizer. handleEvents passes each event to handleEvent. handleEvent keeps only task
 * completions, process-instance starts and task-level assign, claim, unclaim and save operations,
 * and maps each to an operation name. sendBpmAudit builds the payload and enriches it from the
 * event, from a task query on the default process engine, or with process identifiers alone.
 * sendAuditToCentralizer then posts it on another thread. The enabled flag, component name and URL
 * come from injected properties.
 */
package com.qualadex.onesait.segittur.bpm.audit.reporter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;

import org.camunda.bpm.engine.ProcessEngines;
import org.camunda.bpm.engine.TaskService;
import org.camunda.bpm.engine.impl.history.event.HistoricProcessInstanceEventEntity;
import org.camunda.bpm.engine.impl.history.event.HistoricTaskInstanceEventEntity;
import org.camunda.bpm.engine.impl.history.event.HistoryEvent;
import org.camunda.bpm.engine.impl.history.event.UserOperationLogEntryEventEntity;
import org.camunda.bpm.engine.impl.history.handler.HistoryEventHandler;
import org.camunda.bpm.engine.task.Task;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class BpmAuditListener implements HistoryEventHandler {

	private static final Logger log = LoggerFactory.getLogger(BpmAuditListener.class);

	/**
	 * When false, sendBpmAudit returns before building anything, so events are still filtered but
	 * nothing is posted.
	 */
	@Value("${audit.centralizer.enabled}")
	private boolean auditCentralizerEnabled;

	@Value("${audit.centralizer.component}")
	private String auditCentralizerComponent;

	@Value("${audit.centralizer.url}")
	private String auditCentralizerUrl;

	/**
	 * Both are created once and shared by every event and every asynchronous post.
	 */
	private final RestTemplate restTemplate = new RestTemplate();
	private final ObjectMapper mapper = new ObjectMapper();

	@Override
	public void handleEvent(HistoryEvent historyEvent) {
		if (historyEvent == null) {
			log.warn("History event received null.");
			return;
		}

		// These defaults are what later branches pass on; the task branch reads the entity's own
		// process instance id instead.
		final String eventType = historyEvent.getEventType() != null ? historyEvent.getEventType() : "UNKNOWN";
		final String processInstanceId = historyEvent.getProcessInstanceId() != null ? historyEvent.getProcessInstanceId() : "N/A";

		if (historyEvent instanceof HistoricTaskInstanceEventEntity taskEvent) {
			// Task events other than a completion, whatever their case, are dropped here.
			if (!"complete".equalsIgnoreCase(eventType)) {
				return;
			}

			// Only this call passes the entity, which lets sendBpmAudit fill the data block from
			// it instead of querying the task service; the assignee becomes the reported user.
			sendBpmAudit("COMPLETE_TASK", taskEvent.getProcessDefinitionKey(), taskEvent.getProcessInstanceId(), taskEvent.getTaskDefinitionKey(), taskEvent.getAssignee(), taskEvent);


		} else if (historyEvent instanceof HistoricProcessInstanceEventEntity && "start".equalsIgnoreCase(eventType)) {
			// Passes the process definition id, not the key used for completions, and no task or
			// user, so the user is reported as anonymous and data holds only the process
			// identifiers.
			sendBpmAudit("EXECUTE_PROCCESS", historyEvent.getProcessDefinitionId(), processInstanceId, null, null, null);
		} else if (historyEvent instanceof UserOperationLogEntryEventEntity userOpEvent) {
			final String operationType = Optional.ofNullable(userOpEvent.getOperationType()).orElse("UNKNOWN");
			final String entityType = Optional.ofNullable(userOpEvent.getEntityType()).orElse("UNKNOWN");
			final String userId = Optional.ofNullable(userOpEvent.getUserId()).orElse("UNKNOWN");

			String normalizedType = null;

			// Lowercasing matches operation types regardless of case: a "Claim" by user X with new
			// value "demo" becomes ASSIGN_TASK reported for X, the operating user, not for "demo".
			switch (operationType.toLowerCase()) {
			case "assign":
			case "claim":
				// An assign or claim with a null or blank new value clears the assignee, so it is
				// reported as an unassign. The engine logs an unclaim (claim with a null user) so.
				String newValue = userOpEvent.getNewValue();
				if (newValue != null && !newValue.trim().isEmpty()) {
					normalizedType = "ASSIGN_TASK";
				} else {
					normalizedType = "UNASSIGN_TASK";
				}
				break;
			case "unclaim":
				normalizedType = "UNASSIGN_TASK";
				break;
			case "save":
				normalizedType = "SAVE_TASK";
				break;
			// Any other operation, such as a complete or delete logged by a user, yields null and
			// nothing is sent.
			default:
				normalizedType = null;
			}

			// Matching operations on non-task entities are ignored; a missing user id arrives as
			// the non-null "UNKNOWN" and is reported as such.
			if (normalizedType != null && "task".equalsIgnoreCase(entityType)) {
				sendBpmAudit(normalizedType, userOpEvent.getProcessDefinitionId(), processInstanceId, userOpEvent.getTaskId(), userId, null);
			}
		} 
	}

	@Override
	public void handleEvents(List<HistoryEvent> historyEvents) {
		// Null or empty batches are logged and skipped; a null element inside a batch reaches
		// handleEvent's own null check.
		if (historyEvents == null || historyEvents.isEmpty()) {
			log.warn("Event list empty or null.");
			return;
		}
		for (HistoryEvent event : historyEvents) {
			handleEvent(event);
		}
	}

	// AUDIT SUPPORT
	private void sendBpmAudit(String operationType, String process, String processInstance, String task,
			String taskUser, HistoricTaskInstanceEventEntity historicTask) {

		if (!auditCentralizerEnabled) {
			return;
		}

		final ObjectNode payload = mapper.createObjectNode();
		payload.put("component", auditCentralizerComponent);
		payload.put("service", "BPM");
		// Remote address and result are fixed values, so every record reports SUCCESS from the
		// same address.
		payload.put("remote_address", "127.0.0.1");
		payload.put("operation_type", operationType);
		payload.put("operation_result", "SUCCESS");
		payload.put("user", taskUser != null ? taskUser : "anonymous");
		// Epoch milliseconds taken at send time, not the event's own time.
		payload.put("timestamp_data", System.currentTimeMillis());

		// Timestamp formatting
		final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");
		// A new formatter per call, since SimpleDateFormat is not thread-safe; under UTC the X
		// pattern prints the offset as the letter Z.
		formatter.setTimeZone(TimeZone.getTimeZone("UTC")); 
		payload.put("formatted_timestamp", formatter.format(new Date()));

		payload.put("process", process);
		payload.put("process_instance", processInstance);

		// A null or "N/A" task omits the key entirely rather than writing null.
		if (task != null && !task.equalsIgnoreCase("N/A")) {
			payload.put("task", task);
		}

		payload.put("task_user", taskUser != null ? taskUser : "anonymous");

		// Data based on operation type
		ObjectNode data = mapper.createObjectNode();

		// A completion carries the task fields on its history entity; only its start time is missing
		// when the task was created in an earlier command, and is then read from the task's history.
		if ("COMPLETE_TASK".equals(operationType) && historicTask != null) {
			// More detailed information using HistoricTaskInstanceEventEntity
			Date startTime = historicTask.getStartTime();
			// If no history row exists, singleResult returns null and the resulting exception is
			// caught below, leaving start_time null and no duration.
			if (startTime == null) {
				try {
					startTime = ProcessEngines.getDefaultProcessEngine().getHistoryService().createHistoricTaskInstanceQuery()
							.taskId(historicTask.getTaskId()).singleResult().getStartTime();
				} catch (Exception e) {
					log.warn("Couldn't obtain start time of task {}: {}", historicTask.getTaskId(), e.getMessage());
				}
			}
			data.put("task_id", historicTask.getTaskId());
			data.put("task_name", historicTask.getName());
			data.put("assignee", historicTask.getAssignee());
			// Dates here use Date.toString, not the ISO pattern of formatted_timestamp.
			data.put("due_date", historicTask.getDueDate() != null ? historicTask.getDueDate().toString() : null);
			data.put("priority", historicTask.getPriority());
			data.put("start_time", startTime != null ? startTime.toString() : null);
			data.put("end_time", historicTask.getEndTime() != null ? historicTask.getEndTime().toString() : null);

			// Duration needs both ends; a start at 1000 ms and an end at 4500 ms gives 3500.
			if (startTime != null && historicTask.getEndTime() != null) {
				long duration = historicTask.getEndTime().getTime() - startTime.getTime();
				data.put("duration_millis", duration);
			}

		} else if (task != null && !task.equalsIgnoreCase("N/A")) {
			// Query failures are logged and leave data empty; a task that is not found leaves it
			// empty too.
			try {
				TaskService taskService = ProcessEngines.getDefaultProcessEngine().getTaskService();
				Task taskObj = taskService.createTaskQuery().taskId(task).initializeFormKeys().singleResult();
				if (taskObj != null) {
					data.put("task_id", taskObj.getId());
					data.put("task_name", taskObj.getName());
					data.put("assignee", taskObj.getAssignee());
					data.put("form_key", taskObj.getFormKey());
					data.put("due_date", taskObj.getDueDate() != null ? taskObj.getDueDate().toString() : null);
					data.put("priority", taskObj.getPriority());
				}
			} catch (Exception e) {
				log.warn("Couldn't obtain extra info from task {}: {}", task, e.getMessage());
			}
		} else {
			// Reached by process starts and by task operations whose task id is null or "N/A".
			data.put("process_definition", process);
			data.put("process_instance_id", processInstance);
		}

		payload.set("data", data);

		// Audit event insertion
		String message;
		// Messages use the raw arguments, so a null user prints as "null" here while the user
		// fields say anonymous.
		switch (operationType) {
		case "EXECUTE_PROCCESS":
			message = String.format("Process %s started with instance %s", process, processInstance);
			break;
		case "COMPLETE_TASK":
			message = String.format("Task %s completed by %s", task, taskUser);
			break;
		case "ASSIGN_TASK":
			message = String.format("Task %s assigned to %s", task, taskUser);
			break;
		case "UNASSIGN_TASK":
			message = String.format("Task %s unassigned from %s", task, taskUser);
			break;
		case "SAVE_TASK":
			message = String.format("Parameters of task %s saved by %s", task, taskUser);
			break;
		default:
			message = String.format("Operation %s on task %s by %s", operationType, task, taskUser);
		}
		payload.put("message_data", message);

		sendAuditToCentralizer(payload);
	}

	// Posts the payload asynchronously so the engine is not blocked by the HTTP call
	private void sendAuditToCentralizer(JsonNode payload) {
		// With no executor given this runs on the common fork-join pool, and any failure is logged
		// here and never reaches the engine.
		CompletableFuture.runAsync(() -> {
			try {
				if (auditCentralizerUrl == null || auditCentralizerUrl.isEmpty()) {
					return; // safety check
				}
				HttpHeaders headers = new HttpHeaders();
				headers.setContentType(MediaType.APPLICATION_JSON);

				HttpEntity<JsonNode> requestEntity = new HttpEntity<>(payload, headers);
				ResponseEntity<Void> response = restTemplate.postForEntity(auditCentralizerUrl, requestEntity,
						Void.class);

				// RestTemplate's default error handler throws on 4xx and 5xx, which the catch
				// below logs, so this branch only sees other non-2xx codes.
				if (!response.getStatusCode().is2xxSuccessful()) {
					log.warn("Audit Centralizer responded with non-OK status: {}", response.getStatusCodeValue());
				} else {
					log.debug("Audit sent to centralizer successfully");
				}
			} catch (Exception e) {
				log.error("Error sending audit to centralizer", e);
			}
		});
	}
}

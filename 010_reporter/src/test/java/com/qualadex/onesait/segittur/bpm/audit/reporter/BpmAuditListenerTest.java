/*
 * Drives BpmAuditListener directly with hand-built Camunda history events and reads what it posts
 * from an AuditReceiver whose URL the listener is given. Each test sends events and then waits on
 * receiver.next, which gives null when nothing arrives in time. Tests that expect a record wait up
 * to five seconds, and tests that expect nothing wait half a second. The receiver is shared by all
 * tests, so each test that expects records reads back exactly the ones it caused.
 */
package com.qualadex.onesait.segittur.bpm.audit.reporter;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Date;

import org.camunda.bpm.engine.impl.history.event.HistoricProcessInstanceEventEntity;
import org.camunda.bpm.engine.impl.history.event.HistoricTaskInstanceEventEntity;
import org.camunda.bpm.engine.impl.history.event.UserOperationLogEntryEventEntity;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/** Which history events the listener reports, and as what. */
class BpmAuditListenerTest {

	static AuditReceiver receiver;
	BpmAuditListener listener = new BpmAuditListener();

	/**
	 * Created once for the class, so the listener of every test posts to the same receiver.
	 */
	@BeforeAll
	static void start() throws Exception {
		receiver = new AuditReceiver();
	}

	/**
	 * The listener is built with new, so nothing fills its settings and they are set by field name
	 * before each test; disabledSendsNothing turns enabled off only on its own fresh instance.
	 */
	@BeforeEach
	void setUp() {
		ReflectionTestUtils.setField(listener, "auditCentralizerEnabled", true);
		ReflectionTestUtils.setField(listener, "auditCentralizerComponent", "BPM");
		ReflectionTestUtils.setField(listener, "auditCentralizerUrl", receiver.url());
	}

	/**
	 * Every operation event is by alice; newValue carries the assignee that decides between assign
	 * and unassign.
	 */
	static UserOperationLogEntryEventEntity userOp(String operation, String entity, String newValue) {
		UserOperationLogEntryEventEntity event = new UserOperationLogEntryEventEntity();
		event.setOperationType(operation);
		event.setEntityType(entity);
		event.setNewValue(newValue);
		event.setUserId("alice");
		return event;
	}

	/**
	 * A start of 1000 ms and an end of 4500 ms give the expected duration_millis of 3500.
	 */
	static HistoricTaskInstanceEventEntity task(String eventType) {
		HistoricTaskInstanceEventEntity event = new HistoricTaskInstanceEventEntity();
		event.setEventType(eventType);
		event.setTaskId("t1");
		event.setTaskDefinitionKey("review");
		event.setStartTime(new Date(1000));
		event.setEndTime(new Date(4500));
		return event;
	}

	/**
	 * Gives the operation type of the next record, or null when none arrives within five seconds.
	 */
	String sentType() throws Exception {
		JsonNode record = receiver.next(5000);
		return record == null ? null : record.get("operation_type").asText();
	}

	@Test
	void completedTaskCarriesDuration() throws Exception {
		listener.handleEvent(task("complete"));
		JsonNode record = receiver.next(5000);
		assertThat(record.get("operation_type").asText()).isEqualTo("COMPLETE_TASK");
		assertThat(record.get("task").asText()).isEqualTo("review");
		assertThat(record.get("data").get("duration_millis").asLong()).isEqualTo(3500);
	}

	@Test
	void otherTaskEventsAreNotSent() throws Exception {
		listener.handleEvent(task("update"));
		assertThat(receiver.next(500)).isNull();
	}

	@Test
	void processStartIsExecuteProcess() throws Exception {
		HistoricProcessInstanceEventEntity event = new HistoricProcessInstanceEventEntity();
		event.setEventType("start");
		event.setProcessDefinitionId("p:1:x");
		listener.handleEvent(event);
		JsonNode record = receiver.next(5000);
		// No process instance id and no user are set, so the record falls back to N/A and
		// anonymous.
		assertThat(record.get("operation_type").asText()).isEqualTo("EXECUTE_PROCCESS");
		assertThat(record.get("process").asText()).isEqualTo("p:1:x");
		assertThat(record.get("process_instance").asText()).isEqualTo("N/A");
		assertThat(record.get("user").asText()).isEqualTo("anonymous");
	}

	@Test
	void taskOperationsAreMapped() throws Exception {
		// Assign with a name maps to ASSIGN_TASK, but with a blank value (" ") it maps to
		// UNASSIGN_TASK; Claim and Unclaim follow the same split, and a null newValue is accepted.
		listener.handleEvent(userOp("Assign", "Task", "bob"));
		assertThat(sentType()).isEqualTo("ASSIGN_TASK");
		listener.handleEvent(userOp("Assign", "Task", " "));
		assertThat(sentType()).isEqualTo("UNASSIGN_TASK");
		listener.handleEvent(userOp("Claim", "Task", "bob"));
		assertThat(sentType()).isEqualTo("ASSIGN_TASK");
		listener.handleEvent(userOp("Unclaim", "Task", null));
		assertThat(sentType()).isEqualTo("UNASSIGN_TASK");
		listener.handleEvent(userOp("Save", "Task", null));
		assertThat(sentType()).isEqualTo("SAVE_TASK");
	}

	@Test
	void unmappedOrNonTaskOperationsAreNotSent() throws Exception {
		// Only mapped operations on the Task entity are reported; a ProcessInstance entity, Delete
		// and a null operation type all produce nothing.
		listener.handleEvent(userOp("Assign", "ProcessInstance", "bob"));
		listener.handleEvent(userOp("Delete", "Task", null));
		listener.handleEvent(userOp(null, "Task", null));
		assertThat(receiver.next(500)).isNull();
	}

	@Test
	void disabledSendsNothing() throws Exception {
		ReflectionTestUtils.setField(listener, "auditCentralizerEnabled", false);
		listener.handleEvent(task("complete"));
		assertThat(receiver.next(500)).isNull();
	}
}

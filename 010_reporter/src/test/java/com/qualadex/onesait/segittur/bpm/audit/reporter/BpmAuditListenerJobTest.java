/*
 * Boots a Camunda engine on in-memory H2, scanning only the reporter's config package, and points
 * audit.centralizer.url at a local AuditReceiver before the context starts. The test deploys a
 * one-task process, moves the task through claim, unclaim, reassign and complete, and then reads
 * the audit records the reporter posted, checking their types, process instance and the fields of
 * the assign and complete records.
 */
package com.qualadex.onesait.segittur.bpm.audit.reporter;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.model.bpmn.Bpmn;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** The engine, hosting the reporter as the BPM engine stand-in does, audits a user task's life. */
@SpringBootTest(classes = BpmAuditListenerJobTest.Host.class, properties = {
		"spring.datasource.url=jdbc:h2:mem:reporter-test",
		"camunda.bpm.generic-properties.properties.restrict-user-operation-log-to-authenticated-users=false" })
class BpmAuditListenerJobTest {

	@SpringBootApplication(scanBasePackages = "com.qualadex.onesait.segittur.bpm.audit.reporter.config")
	static class Host {
	}

	static AuditReceiver receiver;

	@DynamicPropertySource
	static void auditUrl(DynamicPropertyRegistry registry) throws Exception {
		receiver = new AuditReceiver();
		registry.add("audit.centralizer.url", receiver::url);
	}

	@Autowired
	ProcessEngine engine;

	@Test
	void userTaskLifeIsAudited() throws Exception {
		engine.getRepositoryService().createDeployment().addModelInstance("p.bpmn", Bpmn.createExecutableProcess("p")
				.camundaHistoryTimeToLive(1).startEvent().userTask("review").name("Review").endEvent().done()).deploy();
		String instance = engine.getRuntimeService().startProcessInstanceByKey("p").getId();
		String task = engine.getTaskService().createTaskQuery().processInstanceId(instance).singleResult().getId();
		// Two assignments and two removals are made, one removal by claim with null and one by
		// setAssignee with null; both kinds are expected to be audited.
		engine.getTaskService().claim(task, "alice");
		engine.getTaskService().claim(task, null);
		engine.getTaskService().claim(task, "alice");
		engine.getTaskService().setAssignee(task, null);
		engine.getTaskService().complete(task);

		List<String> types = new ArrayList<>();
		Map<String, JsonNode> byType = new HashMap<>();
		// Exactly six records are read, each waiting up to ten seconds; a null means a record
		// never arrived.
		for (int i = 0; i < 6; i++) {
			JsonNode record = receiver.next(10000);
			assertThat(record).isNotNull();
			assertThat(record.get("process_instance").asText()).isEqualTo(instance);
			types.add(record.get("operation_type").asText());
			// The map keeps the last record of each type, so the repeated assign and unassign
			// types collapse to four keys.
			byType.put(record.get("operation_type").asText(), record);
		}
		assertThat(types).containsExactlyInAnyOrder("EXECUTE_PROCCESS", "ASSIGN_TASK", "UNASSIGN_TASK", "ASSIGN_TASK",
				"UNASSIGN_TASK", "COMPLETE_TASK");
		assertThat(byType).containsOnlyKeys("EXECUTE_PROCCESS", "ASSIGN_TASK", "UNASSIGN_TASK", "COMPLETE_TASK");
		assertThat(byType.get("ASSIGN_TASK").get("component").asText()).isEqualTo("BPM_ENGINE");
		JsonNode completed = byType.get("COMPLETE_TASK").get("data");
		assertThat(completed.get("task_name").asText()).isEqualTo("Review");
		// Only a non-negative duration is required, since the task may complete within the same
		// millisecond.
		assertThat(completed.get("duration_millis").asLong()).isGreaterThanOrEqualTo(0);
	}
}

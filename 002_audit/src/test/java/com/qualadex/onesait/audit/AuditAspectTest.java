package com.qualadex.onesait.audit;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.qualadex.onesait.audit.configuration.AuditConfigLoader;
import com.qualadex.onesait.audit.dto.AuditEvent;
import com.qualadex.onesait.audit.handler.AuditLogHandler;

import io.swagger.v3.oas.annotations.Operation;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/** The aspect as a program wires it: AuditConfigLoader reading the test application-audit.yaml. */
@SpringJUnitConfig(AuditAspectTest.Config.class)
class AuditAspectTest {

	static final List<String> RECORDS = new ArrayList<>();
	static final ObjectMapper JSON = new ObjectMapper();

	@Configuration
	@EnableAspectJAutoProxy
	@Import(AuditConfigLoader.class)
	static class Config {
		@Bean
		AuditLogHandler auditLogHandler() {
			return RECORDS::add;
		}

		@Bean
		Destinations destinations() {
			return new Destinations();
		}
	}

	@RequestMapping("/api/destinations")
	public static class Destinations {
		@AuditEvent
		@Operation(summary = "Create a new destination")
		@PostMapping
		public ResponseEntity<Map<String, Object>> createDestination(@RequestBody Map<String, Object> destination) {
			return ResponseEntity.status(201).body(Map.of("identifier", destination.get("identifier"), "id", "42"));
		}

		@AuditEvent
		@DeleteMapping("/{destinationIdentifier}/group")
		public void deleteDestinationGroup(@PathVariable("destinationIdentifier") String destinationIdentifier) {
			throw new IllegalStateException("Destination not found");
		}
	}

	@Autowired
	Destinations destinations;
	MockHttpServletRequest request = new MockHttpServletRequest();

	@BeforeEach
	void setUp() {
		RECORDS.clear();
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
	}

	private JsonNode onlyRecord() throws Exception {
		assertEquals(1, RECORDS.size());
		return JSON.readTree(RECORDS.get(0));
	}

	@Test
	void successfulCallGivesRecordWithUserOperationAndMergedFields() throws Exception {
		String payload = Base64.getUrlEncoder().encodeToString("{\"preferred_username\":\"ana\"}".getBytes());
		request.addHeader("Authorization", "Bearer eyJhbGciOiJub25lIn0." + payload + ".sig");
		request.addParameter("page", "2");

		destinations.createDestination(Map.of("identifier", "MAD", "name", "Madrid", "state", "PUBLICADO",
				"services", List.of(Map.of("identifier", "S1", "code", "C1"))));

		JsonNode r = onlyRecord();
		assertEquals("segittur", r.get("component").asText());
		assertEquals("security-services", r.get("service").asText());
		assertEquals("ana", r.get("user").asText());
		assertEquals("Create destinations", r.get("operation_type").asText());
		assertEquals("Create a new destination", r.get("summary").asText());
		assertEquals("SUCCESS", r.get("operation_result").asText());
		assertEquals(JSON.readTree("{\"page\":\"2\"}"), r.get("Params"));
		assertEquals(JSON.readTree("{\"identifier\":\"MAD\",\"name\":\"Madrid\",\"services\":[{\"identifier\":\"S1\"}]}"),
				r.get("Request"));
		assertEquals(JSON.readTree("{\"identifier\":\"MAD\"}"), r.get("Response"));
	}

	@Test
	void failingCallWithoutTokenGivesErrorRecordForUnknownUser() throws Exception {
		assertThrows(IllegalStateException.class, () -> destinations.deleteDestinationGroup("MAD"));

		JsonNode r = onlyRecord();
		assertEquals("Unknown", r.get("user").asText());
		assertEquals("ERROR", r.get("operation_result").asText());
		assertEquals("ERROR", r.get("message_data").asText());
		// The sub-entity's customOperation names only PUT, so DELETE is derived.
		assertEquals("Delete destinations group", r.get("operation_type").asText());
		assertEquals("Unknown", r.get("summary").asText());
		assertEquals(JSON.readTree("{\"destinationIdentifier\":\"MAD\"}"), r.get("Params"));
		assertFalse(r.has("Response"));
	}
}

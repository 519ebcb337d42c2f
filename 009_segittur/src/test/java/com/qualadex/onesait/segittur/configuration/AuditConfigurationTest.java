/*
 * A JDK HttpServer stands in for the audit centralizer and keeps each posted record as a JSON
 * tree. The test then makes four calls on the role and destination routes and inspects the single
 * record each one produces. Every request goes through call(), which clears RECORDS first, so each
 * assertion sees only the latest call's record.
 */
package com.qualadex.onesait.segittur.configuration;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Audit records as the service sends them: AuditAspect -> AuditLogHandler of AuditConfiguration ->
 * POST {audit-centralizer.url}/audit/api/insert. AuditConfiguration reads the URL once into its
 * RestClient, so the records can only be received here by pointing audit-centralizer.url at this
 * test's server before the context starts (hence one context of its own).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class AuditConfigurationTest {

	/**
	 * The server's handler thread appends to this list while the test thread reads it, hence a
	 * copy-on-write list.
	 */
	static final List<JsonNode> RECORDS = new CopyOnWriteArrayList<>();
	static final ObjectMapper JSON = new ObjectMapper();
	static HttpServer centralizer;

	@DynamicPropertySource
	static void centralizerUrl(DynamicPropertyRegistry registry) throws Exception {
		// Port 0 lets the system pick a free port; the property supplier below reads the port that
		// was actually bound.
		centralizer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		centralizer.createContext("/audit/api/insert", ex -> {
			RECORDS.add(JSON.readTree(ex.getRequestBody()));
			// A length of -1 means the response has no body.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		centralizer.start();
		registry.add("audit-centralizer.url", () -> "http://localhost:" + centralizer.getAddress().getPort());
	}

	@AfterAll
	static void stop() {
		centralizer.stop(0);
	}

	@Autowired
	TestRestTemplate rest;

	/**
	 * The size check runs right after exchange returns, so it passes only if the record has been
	 * posted by then; a record that arrived later would fail it.
	 */
	private JsonNode call(HttpMethod method, String url, String token, Object body) {
		RECORDS.clear();
		HttpHeaders headers = new HttpHeaders();
		// Without a token no Authorization header is sent, and the record's user becomes Unknown,
		// as the update call shows.
		if (token != null) {
			headers.setBearerAuth(token);
		}
		rest.exchange(url, method, new HttpEntity<>(body, headers), String.class);
		assertThat(RECORDS).hasSize(1);
		return RECORDS.get(0);
	}

	@Test
	void auditedCallsSendOneRecordEachWithUserOperationResultAndConfiguredFields() {
		String role = "AUDIT_" + UUID.randomUUID().toString().substring(0, 8);
		// Three dot-separated parts: a fixed header, a base64url payload without padding carrying
		// preferred_username, and an empty signature. The record's user is taken from that claim.
		String unsignedJwt = "eyJhbGciOiJub25lIn0."
				+ Base64.getUrlEncoder().withoutPadding().encodeToString("{\"preferred_username\":\"ana\"}".getBytes()) + ".";

		JsonNode created = call(HttpMethod.POST, "/api/roles", unsignedJwt, new Role(role, "first"));
		assertThat(created.get("user").asText()).isEqualTo("ana");
		assertThat(created.get("operation_type").asText()).isEqualTo("Create roles");
		assertThat(created.get("summary").asText()).isEqualTo("Create a new role");
		assertThat(created.get("operation_result").asText()).isEqualTo("SUCCESS");
		assertThat(created.at("/Request/name").asText()).isEqualTo(role);

		// Params holds the path variable and Response holds the returned body.
		JsonNode updated = call(HttpMethod.PUT, "/api/roles/" + role, null, new Role(role, "second"));
		assertThat(updated.get("user").asText()).isEqualTo("Unknown");
		assertThat(updated.at("/Params/roleName").asText()).isEqualTo(role);
		assertThat(updated.at("/Response/description").asText()).isEqualTo("second");

		JsonNode missing = call(HttpMethod.GET, "/api/destinations/AUDIT_NONE", unsignedJwt, null);
		assertThat(missing.get("operation_result").asText()).isEqualTo("ERROR");
		assertThat(missing.at("/Params/destinationIdentifier").asText()).isEqualTo("AUDIT_NONE");

		call(HttpMethod.DELETE, "/api/roles/" + role, null, null);
	}

	record Role(String name, String description) {
	}
}

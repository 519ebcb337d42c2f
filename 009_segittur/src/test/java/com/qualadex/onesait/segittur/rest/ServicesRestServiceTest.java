/*
 * Exercises the /api/services routes against a server on a random port, using rows seeded through
 * JDBC. setUp inserts the services and destinations with their links once for the class, which the
 * per-class lifecycle allows in a non-static method, and tearDown removes them by identifier. One
 * test creates, reads and deletes a service of its own; the others sort filtered lists and page
 * the destinations of one service, reading the responses as JsonNode trees.
 */
package com.qualadex.onesait.segittur.rest;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

/**
 * /api/services routes. Services X, Y, Z (codes in that order) are linked to 2, 0 and 1
 * destinations; the X link of D2 is EN_BORRADO.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ServicesRestServiceTest {

	@Autowired
	private TestRestTemplate rest;
	@Autowired
	private JdbcTemplate jdbc;

	/**
	 * A "t4" prefix plus the base-36 nanosecond clock keeps this run's rows apart from any others.
	 */
	private final String k = "t4" + Long.toString(System.nanoTime(), 36);
	/**
	 * n is created and deleted by one test; tearDown deletes it as well, so a failed run leaves no
	 * row behind.
	 */
	private final String x = k + "X", y = k + "Y", z = k + "Z", n = k + "N", d1 = k + "D1", d2 = k + "D2";

	@BeforeAll
	void setUp() {
		// The name stored is the last eight characters of the identifier.
		for (String s : List.of(x, y, z))
			jdbc.update("INSERT INTO SERVICIO (id,identificador,nombre,descripcion,url_backoffice,activo,heredable) VALUES (?,?,?,'d','http://localhost',1,0)", s, s, s.substring(s.length() - 8));
		jdbc.update("INSERT INTO DESTINO (id,identificador,nombre,autogestionado,red_dti,supraregional) VALUES (?,?,'A',1,0,0),(?,?,'B',1,0,0)", d1, d1, d2, d2);
		// Each of the two active links has no end marker, while the EN_BORRADO link gets a fixed
		// updated_at, which the paging test reads back as contractEndDate; the d1-z link has no
		// contract date.
		jdbc.update("INSERT INTO DESTINO_SERVICIO (id,id_destino,id_servicio,estado,fecha_contratacion,created_at,updated_at) VALUES "
				+ "(?,?,?,'ACTIVO','2024-01-02 12:00',NOW(),NOW()),(?,?,?,'EN_BORRADO','2024-01-03 12:00',NOW(),'2024-05-01 12:00'),(?,?,?,'ACTIVO',NULL,NOW(),NOW())",
				d1 + x, d1, x, d2 + x, d2, x, d1 + z, d1, z);
	}

	@AfterAll
	void tearDown() {
		jdbc.update("DELETE FROM DESTINO_SERVICIO WHERE id_destino IN (?,?)", d1, d2);
		jdbc.update("DELETE FROM DESTINO WHERE id IN (?,?)", d1, d2);
		jdbc.update("DELETE FROM SERVICIO WHERE identificador IN (?,?,?,?)", x, y, z, n);
	}

	@Test
	void createsGetsAndDeletesService() {
		// The request uses "code" for the field that the GET response returns under the same key.
		Map<String, Object> s = Map.of("identifier", n, "code", "new", "description", "d", "urlBackoffice", "http://localhost", "active", true);
		assertThat(rest.postForEntity("/api/services", s, String.class).getStatusCode().value()).isEqualTo(201);
		ResponseEntity<JsonNode> got = rest.getForEntity("/api/services/" + n, JsonNode.class);
		assertThat(got.getStatusCode().value()).isEqualTo(200);
		assertThat(got.getBody().path("code").asText()).isEqualTo("new");
		// Deleting answers 204; afterwards both a GET and a second DELETE of the same identifier
		// give 404.
		assertThat(rest.exchange("/api/services/" + n, HttpMethod.DELETE, null, String.class).getStatusCode().value()).isEqualTo(204);
		assertThat(rest.getForEntity("/api/services/" + n, String.class).getStatusCode().value()).isEqualTo(404);
		assertThat(rest.exchange("/api/services/" + n, HttpMethod.DELETE, null, String.class).getStatusCode().value()).isEqualTo(404);
	}

	@Test
	void listsSortedByIdOrPopularity() {
		assertThat(list("serviceId", x, y, z)).isEqualTo(List.of(x, y, z));
		// Popularity follows the link counts, two for x, one for z and none for y; leastPopular is
		// the reverse order.
		assertThat(list("mostPopular", x, y, z)).isEqualTo(List.of(x, z, y));
		assertThat(list("leastPopular", x, y, z)).isEqualTo(List.of(y, z, x));
		ResponseEntity<JsonNode> byDestination = rest.postForEntity("/api/services/list",
				Map.of("serviceIdentifiers", List.of(x, y, z), "destinationIdentifiers", List.of(d2)), JsonNode.class);
		// Filtering by d2 leaves only x, and findValuesAsText collects identifiers at every depth,
		// so the service's identifier comes first and the nested destination's after it.
		assertThat(byDestination.getBody().findValuesAsText("identifier")).containsExactly(x, d2);
		// A list that matches no service answers 204 instead of an empty 200.
		assertThat(rest.postForEntity("/api/services/list", Map.of("serviceIdentifiers", List.of(n)), String.class).getStatusCode().value()).isEqualTo(204);
		// sortBy=name with no body is answered with 400.
		assertThat(rest.postForEntity("/api/services/list?sortBy=name", null, String.class).getStatusCode().value()).isEqualTo(400);
	}

	@Test
	void pagesDestinationsOfServiceWithContractDates() {
		// Page size comes from the query string here; with no page given the response reports page
		// 1, and two links at size 1 give two pages.
		JsonNode page = rest.postForEntity("/api/services/" + x + "/destinations?size=1", null, JsonNode.class).getBody();
		assertThat(page.path("total").asInt()).isEqualTo(2);
		assertThat(page.path("totalPages").asInt()).isEqualTo(2);
		assertThat(page.path("page").asInt()).isEqualTo(1);
		assertThat(page.path("destinationService").findValuesAsText("identifier")).containsExactly(d1);
		assertThat(page.path("destinationService").get(0).path("contractDate").asText()).startsWith("2024-01-02");
		// An active link reports no end date.
		assertThat(page.path("destinationService").get(0).path("contractEndDate").isNull()).isTrue();
		// Page 1 in the request body returns page 2 in the response, so the request counts pages
		// from zero and the response from one.
		JsonNode second = rest.postForEntity("/api/services/" + x + "/destinations", Map.of("page", 1, "size", 1), JsonNode.class).getBody();
		assertThat(second.path("page").asInt()).isEqualTo(2);
		assertThat(second.path("destinationService").findValuesAsText("identifier")).containsExactly(d2);
		// The EN_BORRADO link's end date is the updated_at value seeded for it.
		assertThat(second.path("destinationService").get(0).path("contractEndDate").asText()).startsWith("2024-05-01");
		// At this point n has no row, and asking for its destinations gives 400, not 404.
		assertThat(rest.postForEntity("/api/services/" + n + "/destinations", Map.of(), String.class).getStatusCode().value()).isEqualTo(400);
	}

	/**
	 * Asserts 200 and returns the identifiers in the order the endpoint sent them.
	 */
	private List<String> list(String sortBy, String... ids) {
		ResponseEntity<JsonNode> r = rest.postForEntity("/api/services/list?sortBy=" + sortBy, Map.of("serviceIdentifiers", List.of(ids)), JsonNode.class);
		assertThat(r.getStatusCode().value()).isEqualTo(200);
		List<String> out = new ArrayList<>();
		r.getBody().forEach(s -> out.add(s.path("identifier").asText()));
		return out;
	}
}

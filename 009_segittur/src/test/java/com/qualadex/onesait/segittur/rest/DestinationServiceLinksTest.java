/*
 * Each test links services to its own destination through the REST routes and reads the resulting
 * link states straight from DESTINO_SERVICIO with SQL. Rows are inserted once for the class, with
 * ids equal to identifiers and all prefixed by the run key k. The fake server's answers depend on
 * shared state: deployed decides which process definitions it reports, and starts records each
 * start request. Both are cleared before every test.
 */
package com.qualadex.onesait.segittur.rest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

/**
 * Destination-service link routes. The control panel and the few BPM engine REST calls the code
 * makes (process-definition query, start by key and tenant) are emulated by a JDK HttpServer on
 * the port set in application-test.yml.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DestinationServiceLinksTest {

	@Autowired
	private TestRestTemplate rest;
	@Autowired
	private JdbcTemplate jdbc;

	private final ObjectMapper mapper = new ObjectMapper();
	/**
	 * A base-36 nanoTime suffix keeps this run's ids apart from earlier runs and from the other
	 * test class, whose prefix is t3.
	 */
	private final String k = "t4" + Long.toString(System.nanoTime(), 36);
	/**
	 * sa and sb are services, d1 to d3 give one destination per test, and p is the parent of c.
	 */
	private final String sa = k + "A", sb = k + "B", d1 = k + "D1", d2 = k + "D2", d3 = k + "D3", p = k + "P", c = k + "C";
	/**
	 * Process-definition keys the fake engine reports as deployed; tests add activate-service or
	 * deactivate-service before linking.
	 */
	private final Set<String> deployed = ConcurrentHashMap.newKeySet();
	/**
	 * One [path, body] pair per start request, in arrival order.
	 */
	private final List<String[]> starts = new CopyOnWriteArrayList<>();
	private HttpServer server;

	/**
	 * PER_CLASS lets this non-static setup use the injected JdbcTemplate.
	 */
	@BeforeAll
	void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 18399), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath(), body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> q = new HashMap<>();
			// Query parsing does no URL decoding. For example,
			// key=activate-service&tenantIdIn=segittur gives {key=activate-service,
			// tenantIdIn=segittur}. With no query, String.valueOf(null) yields the single key
			// null.
			for (String kv : String.valueOf(ex.getRequestURI().getQuery()).split("&"))
				q.put(kv.split("=")[0], kv.contains("=") ? kv.split("=")[1] : "");
			String out = null;
			// The configuration answer gives sb the manual user task; services it does not list,
			// such as sa, get default, as the activation test asserts.
			if (path.equals("/api/configurations/segittur-services/type/YAML/environment/default")
					&& ex.getRequestHeaders().containsKey("X-OP-APIKey")) {
				out = mapper.writeValueAsString(Map.of("yml", "{\"services\":[{\"serviceIdentifier\":\"" + sb + "\",\"userTask\":\"manual\"}]}"));
			} else if (path.equals("/engine-rest/process-definition")) {
				String key = q.get("key");
				// A definition is reported only for a deployed key queried with the expected
				// tenantIdIn; otherwise an empty array means nothing is deployed.
				out = deployed.contains(key) && "segittur".equals(q.get("tenantIdIn")) ? "[{\"id\":\"" + key + ":1\",\"key\":\"" + key + "\"}]" : "[]";
			} else if (path.startsWith("/engine-rest/process-definition/key/") && path.endsWith("/start")) {
				starts.add(new String[] { path, body });
				// Instance ids count up: the first start answers pi1 and the second pi2.
				out = "{\"id\":\"pi" + starts.size() + "\"}";
			}
			byte[] b = out == null ? new byte[0] : out.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json");
			// Unmatched paths get 404; an empty payload is sent with length -1, meaning no body.
			ex.sendResponseHeaders(out == null ? 404 : 200, b.length == 0 ? -1 : b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		// Each service's name is the last eight characters of its id, which reappears after the
		// dash in processInstanceName.
		for (String s : List.of(sa, sb))
			jdbc.update("INSERT INTO SERVICIO (id,identificador,nombre,descripcion,url_backoffice,activo,heredable) VALUES (?,?,?,'d','http://localhost',1,0)", s, s, s.substring(s.length() - 8));
		for (String d : List.of(d1, d2, d3, p, c))
			jdbc.update("INSERT INTO DESTINO (id,identificador,nombre,autogestionado,red_dti,supraregional) VALUES (?,?,?,1,0,0)", d, d, "N" + d);
		// Makes p the parent of c; the link row reuses c as its id, which tearDown deletes by.
		jdbc.update("INSERT INTO DESTINO_MULTIDESTINO (id,destino_padre,destino_hijo) VALUES (?,?,?)", c, p, c);
	}

	@AfterAll
	void tearDown() {
		server.stop(0);
		// Service links go first, and destinations go before services, so no remaining row
		// references one being deleted.
		jdbc.update("DELETE FROM DESTINO_SERVICIO WHERE id_servicio IN (?,?)", sa, sb);
		jdbc.update("DELETE FROM DESTINO_MULTIDESTINO WHERE id=?", c);
		jdbc.update("DELETE FROM DESTINO WHERE id IN (?,?,?,?,?)", d1, d2, d3, p, c);
		jdbc.update("DELETE FROM SERVICIO WHERE id IN (?,?)", sa, sb);
	}

	@BeforeEach
	void reset() {
		deployed.clear();
		starts.clear();
	}

	/**
	 * With no activate-service definition, links become ACTIVO directly and nothing starts.
	 * Linking sa again gives 400, and an unknown service gives 404.
	 */
	@Test
	void linksActiveWithoutActivationProcessAndRejectsLinkedOrUnknownServices() {
		assertThat(link(d1, null, sa, sb)).isEqualTo(201);
		assertThat(states(d1)).containsOnly(entry(sa, "ACTIVO"), entry(sb, "ACTIVO"));
		assertThat(starts).isEmpty();
		assertThat(link(d1, null, sa)).isEqualTo(400);
		assertThat(link(d1, null, k + "none")).isEqualTo(404);
	}

	/**
	 * With the definition deployed, each linked service starts one instance and waits in
	 * EN_CREACION. The assertions expect sa's start first, matching the request order.
	 */
	@Test
	void startsActivationProcessWithVariablesWhenDeployed() throws Exception {
		deployed.add("activate-service");
		assertThat(link(d2, null, sa, sb)).isEqualTo(201);
		assertThat(states(d2)).containsOnly(entry(sa, "EN_CREACION"), entry(sb, "EN_CREACION"));
		assertThat(starts).hasSize(2);
		assertThat(starts.get(0)[0]).isEqualTo("/engine-rest/process-definition/key/activate-service/tenant-id/segittur/start");
		JsonNode a = mapper.readTree(starts.get(0)[1]).path("variables"), b = mapper.readTree(starts.get(1)[1]).path("variables");
		assertThat(a.path("userTaskToUse").path("value").asText()).isEqualTo("default");
		assertThat(a.path("token").path("value").asText()).isEqualTo("Bearer tok");
		assertThat(a.path("serviceIdentifier").path("value").asText()).isEqualTo(sa);
		assertThat(a.path("destinationIdentifier").path("value").asText()).isEqualTo(d2);
		// The name is the destination name, a dash, then the service name, for example
		// N<k>D2-<last eight characters of sa>.
		assertThat(a.path("processInstanceName").path("value").asText()).isEqualTo("N" + d2 + "-" + sa.substring(sa.length() - 8));
		// a service configured with its own user task gets no token
		assertThat(b.path("userTaskToUse").path("value").asText()).isEqualTo("manual");
		assertThat(b.has("token")).isFalse();
	}

	/**
	 * EN_BORRADO removes the link at once when no deactivation process is deployed. Otherwise the
	 * link stays in that state while one deactivation starts. States on a removed link give 404,
	 * and so does a second DELETE.
	 */
	@Test
	void deletionStateRemovesLinkOrStartsDeactivationAndDeleteRemovesLink() {
		assertThat(link(d3, null, sa, sb)).isEqualTo(201);
		assertThat(status(d3, sa, "EN_BORRADO")).isEqualTo(200);
		assertThat(states(d3)).containsOnly(entry(sb, "ACTIVO"));
		deployed.add("deactivate-service");
		assertThat(status(d3, sb, "EN_BORRADO")).isEqualTo(200);
		assertThat(states(d3)).containsOnly(entry(sb, "EN_BORRADO"));
		assertThat(starts).singleElement().satisfies(s -> assertThat(s[0]).contains("/key/deactivate-service/tenant-id/segittur/"));
		assertThat(status(d3, sa, "ACTIVO")).isEqualTo(404);
		assertThat(rest.exchange("/api/destinations/" + d3 + "/services/" + sb, HttpMethod.DELETE, null, String.class).getStatusCode().value()).isEqualTo(200);
		assertThat(states(d3)).isEmpty();
		assertThat(rest.exchange("/api/destinations/" + d3 + "/services/" + sb, HttpMethod.DELETE, null, String.class).getStatusCode().value()).isEqualTo(404);
	}

	/**
	 * A child may only link services already linked to its parent, and the stored link records
	 * that parent in id_destino_padre.
	 */
	@Test
	void childLinksOnlyServicesOfItsParent() {
		assertThat(link(p, null, sa)).isEqualTo(201);
		assertThat(link(c, p, sb)).isEqualTo(400);
		assertThat(link(c, p, sa)).isEqualTo(201);
		assertThat(jdbc.queryForObject("SELECT id_destino_padre FROM DESTINO_SERVICIO WHERE id_destino=?", String.class, c)).isEqualTo(p);
	}

	private int link(String destination, String parent, String... services) {
		HttpHeaders h = new HttpHeaders();
		h.setBearerAuth("tok");
		// Copied into a HashMap because Map.of is immutable and the parent key may be added.
		Map<String, Object> body = new HashMap<>(Map.of("serviceIdentifiers", List.of(services)));
		if (parent != null)
			body.put("parentDestinationIdentifier", parent);
		return rest.exchange("/api/destinations/" + destination + "/services", HttpMethod.POST, new HttpEntity<>(body, h), String.class)
				.getStatusCode().value();
	}

	private int status(String destination, String service, String state) {
		return rest.exchange("/api/destinations/" + destination + "/service/" + service + "/status?state=" + state, HttpMethod.PUT, null,
				String.class).getStatusCode().value();
	}

	private Map<String, String> states(String destination) {
		Map<String, String> m = new HashMap<>();
		// Matching id_destino against the identifier works because setUp inserts destinations with
		// id equal to identifier.
		jdbc.queryForList("SELECT s.identificador, ds.estado FROM DESTINO_SERVICIO ds JOIN SERVICIO s ON s.id=ds.id_servicio WHERE ds.id_destino=?", destination)
				.forEach(r -> m.put((String) r.get("identificador"), (String) r.get("estado")));
		return m;
	}
}

/*
 * Builds the shared destinations once through the create and group routes. It then adds service
 * links, roles, users and role assignments with SQL, and cleanUp removes everything carrying k.
 * Each test drives one family of routes: creation, detail flags, list filters with sorting and
 * paging, lookup by identifiers, grouping, update, state and delete, and the users of a
 * destination. Destinations added by single tests get an underscore after k in their names, so the
 * k- name filter of every list call sees only the shared four.
 */
package com.qualadex.onesait.segittur.rest;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.qualadex.onesait.segittur.dto.DestinationsWrapper;
import com.qualadex.onesait.segittur.model.Destination;
import com.qualadex.onesait.segittur.model.DestinationMultiDestination;
import com.qualadex.onesait.segittur.services.DestinationService;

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
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

/**
 * Destination routes on MariaDB. Shared data: parent P (self-managed) grouping C1 and C2 (managed
 * by P), and X (unrelated); users with roles on them are inserted with SQL. Every row carries the
 * run key k, and list calls filter on it.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DestinationsRestServiceTest {

	private static final String B = "/api/destinations";

	@Autowired
	private TestRestTemplate rest;

	@Autowired
	private JdbcTemplate jdbc;

	@Autowired
	private DestinationService destinationService;

	@Autowired
	private ObjectMapper json;

	/**
	 * Milliseconds modulo 100000000 keep the suffix to at most six base-36 digits; the value
	 * repeats only after about 27.8 hours.
	 */
	private final String k = "t3" + Long.toString(System.currentTimeMillis() % 100000000L, 36);
	private final String p = k + "P", c1 = k + "C1", c2 = k + "C2", x = k + "X", sa = k + "A", sb = k + "B";

	@BeforeAll
	void setUp() {
		// P carries every attribute the combined list filter asks for. autonomousCommunity is set
		// to k, so only this run's P matches.
		create(p, "-a", true, null, "\"typeDestination\":\"Provincia\",\"province\":\"Madrid\",\"autonomousCommunity\":\"" + k
				+ "\",\"supraregional\":true,\"dtiNetwork\":true,\"formState\":100,\"state\":\"PUBLICADO\"");
		// formState 50 makes C1 the only INCOMPLETO match, while P's 100 counts as COMPLETO; C2
		// and X leave it unset.
		create(c1, "-b", false, p, "\"province\":\"Madrid\",\"formState\":50,\"state\":\"NO_PUBLICADO\"");
		create(c2, "-c", false, p, "\"province\":\"Sevilla\",\"state\":\"PUBLICADO\"");
		create(x, "-d", true, null, "\"province\":\"Cadiz\",\"state\":\"NO_PUBLICADO\"");
		// The group route makes P the aggregator and C1 and C2 its grouped children, as
		// listGroupingTypes expects.
		assertThat(send(HttpMethod.POST, B + "/" + p + "/group", List.of(c1, c2)).getStatusCode().value()).isEqualTo(200);
		for (String s : List.of(sa, sb)) {
			jdbc.update("INSERT INTO SERVICIO (id,activo,nombre,descripcion,heredable,identificador,url_backoffice) VALUES (?,1,?,'d',0,?,'http://localhost')", s, s, s);
		}
		// P and C1 get service A, C2 gets B with P as father, and X gets none, which the
		// hasServices=false check relies on.
		link(k + "l1", p, sa, null);
		link(k + "l2", c1, sa, p);
		link(k + "l3", c2, sb, p);
		jdbc.update("INSERT INTO ROL (id,nombre,rol_servicio,rol_aplicado_destino,rol_empresa,rol_otro) VALUES (?,?,0,0,0,0),(?,?,0,0,0,0)", k + "r1", k + "R1", k + "r2", k + "R2");
		// INSERT IGNORE skips the row if the shared platform role already exists, and cleanUp
		// never deletes it.
		jdbc.update("INSERT IGNORE INTO PLATFORM_ROLE VALUES ('ROLE_USER')");
		// Full names hold first and last name around a '/', and the last name is read back as
		// lastName. The third user has no '/' and is inactive.
		jdbc.update("INSERT INTO USER (user_id,email,full_name,active,role_id) VALUES (?,'ana@x.es','Ana/Lopez',1,'ROLE_USER'),"
				+ "(?,'bruno@x.es','Bruno/Diaz',1,'ROLE_USER'),(?,'carla@x.es','Carla',0,'ROLE_USER')", k + "ana", k + "bru", k + "car");
		// Role assignments: the first user has r1 on P and r2 with service A on C1, the second has
		// r2 with B on C2, and the third has r1 on C1. None sets id_destino_padre.
		role(k + "u1", "ana", "r1", null, p);
		role(k + "u2", "ana", "r2", sa, c1);
		role(k + "u3", "bru", "r2", sb, c2);
		role(k + "u4", "car", "r1", null, c1);
	}

	@AfterAll
	void cleanUp() {
		String ids = "SELECT id FROM DESTINO WHERE identificador LIKE '" + k + "%'";
		jdbc.update("DELETE FROM USUARIO_ROL_DESTINO_SERVICIO WHERE id_usuario LIKE ?", k + "%");
		jdbc.update("DELETE FROM DESTINO_SERVICIO WHERE id LIKE ?", k + "%");
		// Links between destinations are deleted before the destinations themselves.
		// id_padre_gestor is cleared next because destinations point at their manager.
		jdbc.update("DELETE FROM DESTINO_MULTIDESTINO WHERE destino_padre IN (" + ids + ") OR destino_hijo IN (" + ids + ")");
		jdbc.update("UPDATE DESTINO SET id_padre_gestor = NULL WHERE identificador LIKE ?", k + "%");
		jdbc.update("DELETE FROM DESTINO WHERE identificador LIKE ?", k + "%");
		// Expands to DELETE FROM SERVICIO WHERE id LIKE ?, and likewise for ROL and USER.
		for (String t : List.of("SERVICIO WHERE id", "ROL WHERE id", "USER WHERE user_id")) {
			jdbc.update("DELETE FROM " + t + " LIKE ?", k + "%");
		}
	}

	/**
	 * A self-managed destination drops the parentManager it was created with, while a managed one
	 * keeps it.
	 */
	@Test
	void createLinksParentManagerOnlyWhenNotSelfManaged() {
		// The underscore name keeps Y out of the k- list filter.
		create(k + "Y", "_y", true, p, "");
		assertThat(get(k + "Y", "").getBody().get("parentManager").isNull()).isTrue();
		assertThat(get(c1, "").getBody().path("parentManager").path("identifier").asText()).isEqualTo(p);
	}

	/**
	 * A pure Jackson check with the application's ObjectMapper. The two-way links serialise
	 * without error, and reading them back sets each link's parent to the very object read.
	 */
	@Test
	void destinationModelWithChildLinksRoundTripsThroughJson() throws Exception {
		Destination parent = new Destination(), child = new Destination();
		parent.setIdentifier(p);
		child.setIdentifier(c1);
		DestinationMultiDestination link = new DestinationMultiDestination();
		link.setParentDestination(parent);
		link.setChildDestination(child);
		parent.getChildRelations().add(link);
		child.getParentRelations().add(link);
		child.setParentManager(parent);

		Destination read = json.readValue(json.writeValueAsString(parent), Destination.class);
		assertThat(read.getChildRelations()).singleElement().satisfies(l -> {
			assertThat(l.getParentDestination()).isSameAs(read);
			assertThat(l.getChildDestination().getIdentifier()).isEqualTo(c1);
		});
	}

	/**
	 * Services come with their link state in additionalProperties, and each child carries its own
	 * services. Both children have one service, so get(0) passes in either order.
	 */
	@Test
	void detailsFillOnlyTheRequestedParts() {
		JsonNode d = get(p, "?includeServices=true&includeChildren=true&includeParents=true").getBody();
		assertThat(idsOf(d.path("services"))).containsExactly(sa);
		assertThat(d.path("services").get(0).path("additionalProperties").path("state").asText()).isEqualTo("ACTIVO");
		assertThat(idsOf(d.path("children"))).containsExactlyInAnyOrder(c1, c2);
		assertThat(idsOf(d.path("children").get(0).path("services"))).hasSize(1);
		assertThat(d.path("parents")).isEmpty();
		// A child managed by P: its parent manager's services are filled in the same transaction.
		JsonNode c = get(c1, "?includeServices=true&includeParents=true").getBody();
		assertThat(c.path("parents").findValuesAsText("identifier")).containsExactly(p);
		assertThat(c.path("parentManager").path("services").findValuesAsText("identifier")).containsExactly(sa);
		assertThat(c.path("children")).isEmpty();
		assertThat(get(k + "nope", "").getStatusCode().value()).isEqualTo(404);
	}

	@Test
	void listFiltersSortAndErrors() {
		// Unfiltered, the order P, C1, C2, X matches the names -a to -d, and nameDesc reverses it.
		assertThat(list("", "{}")).containsExactly(p, c1, c2, x);
		assertThat(list("", "{\"sortBy\":\"nameDesc\"}")).containsExactly(x, c2, c1, p);
		// X is the only shared destination outside both provinces; the service filter drops it
		// too, since X has no links.
		assertThat(list("", "{\"provinces\":[\"Madrid\",\"Sevilla\"]}")).containsExactly(p, c1, c2);
		assertThat(list("", "{\"serviceIdentifiers\":[\"" + sa + "\",\"" + sb + "\"]}")).containsExactly(p, c1, c2);
		assertThat(list("", "{\"hasServices\":false}")).containsExactly(x);
		assertThat(list("", "{\"isSelfManagement\":false}")).containsExactly(c1, c2);
		assertThat(list("", "{\"formState\":\"INCOMPLETO\"}")).containsExactly(c1);
		assertThat(list("", "{\"state\":\"PUBLICADO\"}")).containsExactly(p, c2);
		assertThat(list("", "{\"createdAtFrom\":\"2999-01-01T00:00:00\"}")).isEmpty();
		// Only P meets every filter together. With includeServices, its services and children come
		// back in the same response.
		assertThat(list("", "{\"typeDestination\":\"Provincia\",\"groupingType\":\"aggregator\",\"supraregional\":true,"
				+ "\"autonomousCommunity\":\"" + k + "\",\"provinces\":[\"Madrid\",\"Sevilla\"],\"serviceIdentifiers\":[\"" + sa
				+ "\",\"" + sb + "\"],\"hasServices\":true,\"isSelfManagement\":true,\"dtiNetwork\":true,\"formState\":\"COMPLETO\","
				+ "\"state\":\"PUBLICADO\",\"includeServices\":true,\"createdAtFrom\":\"2024-01-01T00:00:00\",\"createdAtTo\":"
				+ "\"2999-01-01T00:00:00\",\"updatedAtFrom\":\"2024-06-01T00:00:00\",\"updatedAtTo\":\"2999-06-01T00:00:00\"}")).containsExactly(p);
		JsonNode dest = last.getBody().path("destinations").get(0);
		assertThat(dest.path("services").findValuesAsText("identifier")).containsExactly(sa);
		assertThat(dest.path("children").findValuesAsText("identifier")).containsExactly(c1, c2);
		// A date without a time part is refused with 400, and so is BORRADO, which the list's
		// state filter does not accept.
		list("", "{\"createdAtTo\":\"2024-01-01\"}");
		assertThat(last.getStatusCode().value()).isEqualTo(400);
		list("", "{\"state\":\"BORRADO\"}");
		assertThat(last.getStatusCode().value()).isEqualTo(400);
	}

	/**
	 * aggregator means having children, grouped means having a parent, and unrelated means
	 * neither. notParent and notChildren are the complements of aggregator and grouped.
	 */
	@Test
	void listGroupingTypes() {
		assertThat(list("", "{\"groupingType\":\"aggregator\"}")).containsExactly(p);
		assertThat(list("", "{\"groupingType\":\"grouped\"}")).containsExactly(c1, c2);
		assertThat(list("", "{\"groupingType\":\"unrelated\"}")).containsExactly(x);
		assertThat(list("", "{\"groupingType\":\"notParent\"}")).containsExactly(c1, c2, x);
		assertThat(list("", "{\"groupingType\":\"notChildren\"}")).containsExactly(p, x);
	}

	@Test
	void listPaging() {
		// The query page is zero-based: page=1 with size 3 skips P, C1 and C2 and leaves X. The
		// response's page field reads 2, and totalPages is ceil(4/3) = 2.
		assertThat(list("?page=1&size=3", "{}")).containsExactly(x);
		assertThat(last.getBody().path("total").asInt()).isEqualTo(4);
		assertThat(last.getBody().path("totalPages").asInt()).isEqualTo(2);
		assertThat(last.getBody().path("page").asInt()).isEqualTo(2);
		// page and size in the body take precedence over the query: page 0 of size 2 gives P and
		// C1.
		assertThat(list("?page=1", "{\"page\":0,\"size\":2}")).containsExactly(p, c1);
		list("", "{\"page\":-1}");
		assertThat(last.getStatusCode().value()).isEqualTo(400);
		// Unpaged (only reachable from code, with page and size in the map): every match, size 1 ignored.
		DestinationsWrapper all = destinationService.getFilteredDestinations(Map.of("nameLike", k + "-", "sortBy", "nameDesc",
				"page", 0, "size", 1), Pageable.unpaged());
		// Unpaged returns all four matches as one page, so size equals the count.
		assertThat(all.getDestinations()).extracting("identifier").containsExactly(x, c2, c1, p);
		assertThat(all.getTotalPages()).isEqualTo(1);
		assertThat(all.getSize()).isEqualTo(4);
	}

	@Test
	void byListIdsRestrictsSortsAndPages() {
		// Restricts to P, X and C1 and sorts by name descending, giving X, C1, P.
		String body = "{\"destinationIdentifiers\":[\"" + p + "\",\"" + x + "\",\"" + c1 + "\"],\"sortBy\":\"nameDesc\",\"includeServices\":true}";
		assertThat(ids(rest.postForEntity(B + "/byListIds", json(body), JsonNode.class))).containsExactly(x, c1, p);
		// size=2&page=1 leaves only the third entry, P, while total still counts all three.
		assertThat(ids(rest.postForEntity(B + "/byListIds?size=2&page=1", json(body), JsonNode.class))).containsExactly(p);
		assertThat(last.getBody().path("destinations").get(0).path("services").findValuesAsText("identifier")).containsExactly(sa);
		assertThat(last.getBody().path("total").asInt()).isEqualTo(3);
	}

	@Test
	void groupCreateReplaceAndRemove() {
		// G, H1 and H2 use underscore names so the shared list filters never see them.
		String g = k + "G", h1 = k + "H1", h2 = k + "H2", url = B + "/" + g + "/group";
		create(g, "_g", true, null, "");
		create(h1, "_h1", true, null, "");
		create(h2, "_h2", true, null, "");
		// An empty child list is refused with 400, and an unknown child or parent gives 404.
		assertThat(send(HttpMethod.POST, url, List.of()).getStatusCode().value()).isEqualTo(400);
		assertThat(send(HttpMethod.POST, url, List.of(h1, k + "nope")).getStatusCode().value()).isEqualTo(404);
		assertThat(send(HttpMethod.POST, B + "/" + k + "nope/group", List.of(h1)).getStatusCode().value()).isEqualTo(404);
		assertThat(send(HttpMethod.POST, url, List.of(h1, h2)).getStatusCode().value()).isEqualTo(200);
		assertThat(children(g)).containsExactlyInAnyOrder(h1, h2);
		// Replace: unknown children are skipped.
		assertThat(send(HttpMethod.PUT, url, List.of(h2, k + "nope")).getStatusCode().value()).isEqualTo(200);
		assertThat(children(g)).containsExactly(h2);
		// Removal follows the same rules as creation: an empty list gives 400 and any unknown
		// child gives 404.
		assertThat(send(HttpMethod.DELETE, url, List.of()).getStatusCode().value()).isEqualTo(400);
		assertThat(send(HttpMethod.DELETE, url, List.of(h2, k + "nope")).getStatusCode().value()).isEqualTo(404);
		assertThat(send(HttpMethod.DELETE, url, List.of(h2)).getStatusCode().value()).isEqualTo(200);
		assertThat(children(g)).isEmpty();
	}

	@Test
	void updateAndSelfManagementRules() {
		String u = k + "U";
		// U starts managed by P, with a service link and a role whose father is P, so turning it
		// self-managed has three parent references to clear.
		create(u, "_u", false, p, "\"province\":\"Lugo\"");
		link(k + "l4", u, sb, p);
		role(k + "u5", "bru", "r1", null, u);
		// role() leaves id_destino_padre empty, so it is set here by SQL.
		jdbc.update("UPDATE USUARIO_ROL_DESTINO_SERVICIO SET id_destino_padre = (SELECT id FROM DESTINO WHERE identificador = ?) WHERE id = ?", p, k + "u5");
		assertThat(send(HttpMethod.PUT, B, Map.of("identifier", k + "nope", "name", "n")).getStatusCode().value()).isEqualTo(404);
		// Renaming U to P's name (-a) is answered with 404.
		assertThat(send(HttpMethod.PUT, B, Map.of("identifier", u, "name", k + "-a")).getStatusCode().value()).isEqualTo(404);
		assertThat(send(HttpMethod.PUT, B, Map.of("identifier", u, "name", k + "_u2", "selfManagement", true)).getStatusCode().value())
				.isEqualTo(200);
		// queryForMap keeps the selected column order, which containsExactly depends on. Province
		// Lugo stays because the body omitted it, and all three parent references are null.
		assertThat(jdbc.queryForMap("SELECT d.nombre, d.provincia, d.autogestionado, d.id_padre_gestor, ds.id_destino_padre f1, "
				+ "ur.id_destino_padre f2 FROM DESTINO d JOIN DESTINO_SERVICIO ds ON ds.id_destino = d.id "
				+ "JOIN USUARIO_ROL_DESTINO_SERVICIO ur ON ur.id_destino = d.id WHERE d.identificador = ?", u).values())
				.containsExactly(k + "_u2", "Lugo", true, null, null, null);
		// Ceasing to be self-managed is refused and the name change is rolled back.
		assertThat(send(HttpMethod.PUT, B, Map.of("identifier", u, "name", k + "_u3", "selfManagement", false)).getStatusCode().value())
				.isEqualTo(500);
		assertThat(jdbc.queryForObject("SELECT nombre FROM DESTINO WHERE identificador = ?", String.class, u)).isEqualTo(k + "_u2");
	}

	@Test
	void stateAndDelete() {
		String s = k + "S";
		create(s, "_s", true, null, "\"state\":\"NO_PUBLICADO\"");
		assertThat(send(HttpMethod.PUT, B + "/" + s + "/state?state=PUBLICADO", null).getStatusCode().value()).isEqualTo(200);
		assertThat(get(s, "").getBody().path("state").asText()).isEqualTo("PUBLICADO");
		assertThat(send(HttpMethod.PUT, B + "/" + s + "/state?state=BORRADO", null).getStatusCode().value()).isEqualTo(400);
		assertThat(send(HttpMethod.PUT, B + "/" + k + "nope/state?state=PUBLICADO", null).getStatusCode().value()).isEqualTo(404);
		// Delete answers 200 once; afterwards both GET and a repeated DELETE give 404.
		assertThat(send(HttpMethod.DELETE, B + "/" + s, null).getStatusCode().value()).isEqualTo(200);
		assertThat(get(s, "").getStatusCode().value()).isEqualTo(404);
		assertThat(send(HttpMethod.DELETE, B + "/" + s, null).getStatusCode().value()).isEqualTo(404);
	}

	@Test
	void usersOfDestinationAndChildren() {
		// P's users include those who hold roles only on its children C1 and C2; usernames come
		// back in ascending order.
		JsonNode w = users(p, "", null);
		assertThat(w.path("users").findValuesAsText("username")).containsExactly(k + "ana", k + "bru", k + "car");
		JsonNode ana = w.path("users").get(0);
		assertThat(ana.path("lastName").asText()).isEqualTo("Lopez");
		// Roles sorted by destination name: P ("-a") before C1 ("-b"), which carries service A.
		assertThat(ana.path("roles").findValuesAsText("destinationIdentifier")).containsExactly(p, c1);
		assertThat(ana.path("roles").get(1).path("services").findValuesAsText("identifier")).containsExactly(sa);
		// nameDesc with size 2 returns the first page out of three users, so totalPages is 2.
		w = users(p, "?sortBy=nameDesc&size=2", "{}");
		assertThat(w.path("users").findValuesAsText("username")).containsExactly(k + "car", k + "bru");
		assertThat(w.path("totalPages").asInt()).isEqualTo(2);
		// The search is case-insensitive: lower-case text matches a capitalised part of the second
		// user's full name.
		assertThat(users(p, "", "{\"search\":\"diaz\"}").path("users").findValuesAsText("username")).containsExactly(k + "bru");
		// R1 is held by the first user on P and by the third user on C1.
		assertThat(users(p, "", "{\"roleNames\":[\"" + k + "R1\"]}").path("users").findValuesAsText("username"))
				.containsExactly(k + "ana", k + "car");
		assertThat(users(p, "", "{\"active\":false}").path("users").findValuesAsText("username")).containsExactly(k + "car");
		assertThat(users(p, "", "{\"serviceIdentifiers\":[\"" + sb + "\"]}").path("users").findValuesAsText("username"))
				.containsExactly(k + "bru");
		assertThat(users(p, "", "{\"destinationIdentifiers\":[\"" + c1 + "\"]}").path("users").findValuesAsText("username"))
				.containsExactly(k + "ana", k + "car");
		// Errors come back as a body whose status field holds 404, both when no user matches and
		// because X has no users.
		assertThat(users(p, "", "{\"userName\":\"zzz\"}").path("status").asInt()).isEqualTo(404);
		assertThat(users(x, "", null).path("status").asInt()).isEqualTo(404);
	}

	private ResponseEntity<JsonNode> last;

	/**
	 * Builds the JSON by concatenation. name becomes k plus the suffix, parentManager is sent as
	 * an object holding only the identifier, and more is appended raw. For example, create(x,
	 * "-d", true, null, "") sends {"identifier":"<k>X","name":"<k>-d","selfManagement":true}.
	 */
	private void create(String id, String name, boolean self, String manager, String more) {
		String body = "{\"identifier\":\"" + id + "\",\"name\":\"" + k + name + "\",\"selfManagement\":" + self
				+ (manager != null ? ",\"parentManager\":{\"identifier\":\"" + manager + "\"}" : "") + (more.isEmpty() ? "" : "," + more) + "}";
		assertThat(rest.postForEntity(B, json(body), Void.class).getStatusCode().value()).isEqualTo(201);
	}

	private void link(String id, String dest, String service, String father) {
		// Destination and father are looked up by identifier; a null father matches no row, so
		// id_destino_padre stays NULL.
		jdbc.update("INSERT INTO DESTINO_SERVICIO (id,estado,id_destino,id_servicio,id_destino_padre) VALUES (?,'ACTIVO',"
				+ "(SELECT id FROM DESTINO WHERE identificador=?),?,(SELECT id FROM DESTINO WHERE identificador=?))", id, dest, service, father);
	}

	private void role(String id, String user, String role, String service, String dest) {
		// User and role ids get the k prefix here, while the service value is already a full id.
		jdbc.update("INSERT INTO USUARIO_ROL_DESTINO_SERVICIO (id,id_usuario,id_rol,id_servicio,id_destino) VALUES "
				+ "(?,?,?,?,(SELECT id FROM DESTINO WHERE identificador=?))", id, k + user, k + role, service, dest);
	}

	private ResponseEntity<JsonNode> get(String id, String query) {
		return rest.getForEntity(B + "/" + id + query, JsonNode.class);
	}

	/**
	 * The template sends List and Map bodies as JSON; a null body sends nothing.
	 */
	private ResponseEntity<JsonNode> send(HttpMethod method, String url, Object body) {
		return rest.exchange(url, method, new HttpEntity<>(body), JsonNode.class);
	}

	private List<String> children(String id) {
		return idsOf(get(id, "?includeChildren=true").getBody().path("children"));
	}

	/** Lists with nameLike "k-", which only the four shared destinations carry. */
	private List<String> list(String query, String body) {
		// Splices nameLike into the body. "{}" becomes {"nameLike":"<k>-"}, and
		// {"state":"PUBLICADO"} becomes {"nameLike":"<k>-","state":"PUBLICADO"}.
		return ids(rest.postForEntity(B + "/list" + query, json("{\"nameLike\":\"" + k + "-\"" + (body.length() > 2 ? "," : "") + body.substring(1)), JsonNode.class));
	}

	private List<String> ids(ResponseEntity<JsonNode> response) {
		last = response;
		return idsOf(response.getBody().path("destinations"));
	}

	/**
	 * A missing node iterates as empty, so a response without destinations yields an empty list.
	 */
	private static List<String> idsOf(JsonNode array) {
		List<String> out = new ArrayList<>();
		array.forEach(d -> out.add(d.path("identifier").asText()));
		return out;
	}

	private JsonNode users(String id, String query, String body) {
		// Returns the body whatever the status, so error bodies can be read.
		return rest.postForEntity(B + "/" + id + "/users" + query, body == null ? null : json(body), JsonNode.class).getBody();
	}

	private static HttpEntity<String> json(String body) {
		// Sets JSON explicitly because a String body would otherwise go out as text/plain.
		org.springframework.http.HttpHeaders h = new org.springframework.http.HttpHeaders();
		h.setContentType(org.springframework.http.MediaType.APPLICATION_JSON);
		return new HttpEntity<>(body, h);
	}
}

/*
 * Runs the roles and security REST endpoints against a server on a random port, with services,
 * destinations, the user and user-role links seeded straight through JDBC and roles created
 * through the POST endpoint. Every identifier starts with one prefix built from the nanosecond
 * clock, so each test filters responses down to this run's rows and cleanup deletes by that
 * prefix. The per-class lifecycle lets the non-static @BeforeAll seed once for all tests and
 * @AfterAll remove it all. Several tests also create roles of their own, so list assertions only
 * name the roles they depend on.
 */
package com.qualadex.onesait.segittur.rest;

import static org.assertj.core.api.Assertions.assertThat;

import com.qualadex.onesait.segittur.dto.Role;
import com.qualadex.onesait.segittur.dto.RolesDestination;
import com.qualadex.onesait.segittur.dto.SecurityRole;
import com.qualadex.onesait.segittur.dto.ServiceDTO;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RolesAndSecurityRestServiceTest {

	@Autowired
	private TestRestTemplate rest;
	@Autowired
	private JdbcTemplate jdbc;
	/**
	 * Used as a service identifier in the security lookup; one call sends it upper-cased and after
	 * a space.
	 */
	@Value("${security.cgpid-client-id}")
	private String cgpid;
	/**
	 * The fixture inserts a ROL row with this name and assigns it like any role; the lookups
	 * expect it in the per-service result but not in the client-id result.
	 */
	@Value("${security.tourist-role}")
	private String tourist;

	/**
	 * Base-36 nanoTime keeps the prefix short; for example a clock value of 36 gives "t10".
	 */
	private final String x = "t" + Long.toString(System.nanoTime(), 36);
	private final String s1 = x + "s1", s2 = x + "s2", s3 = x + "s3", d = x + "d", c = x + "c", user = x + "u";

	@BeforeAll
	void fixture() {
		// The third value is the boolean expression, so s1 and s2 are stored active and s3
		// inactive.
		for (String s : List.of(s1, s2, s3))
			jdbc.update("INSERT INTO SERVICIO (id,identificador,nombre,descripcion,url_backoffice,activo,heredable) VALUES (?,?,?,?,?,?,0)",
					s, s, "S", "d", "http://localhost", !s.equals(s3));
		jdbc.update("INSERT INTO DESTINO (id,identificador,nombre,autogestionado,red_dti,supraregional) VALUES (?,?,?,1,0,0)", d, d, d);
		// c names d in id_padre_gestor, which is what the destination endpoint later reports as d
		// being a parent destination.
		jdbc.update("INSERT INTO DESTINO (id,identificador,nombre,autogestionado,red_dti,supraregional,id_padre_gestor) VALUES (?,?,?,0,0,0,?)", c, c, c, d);
		// Ids such as d + 1 are plain string concatenation, giving the prefix, "d" and then "1".
		jdbc.update("INSERT INTO DESTINO_SERVICIO (id,id_destino,id_servicio) VALUES (?,?,?),(?,?,?)", d + 1, d, s1, d + 2, d, s2);
		// This link of c to s1 carries d as id_destino_padre, and the destination endpoint returns
		// c as an inherited destination of s1 through it.
		jdbc.update("INSERT INTO DESTINO_SERVICIO (id,id_destino,id_servicio,id_destino_padre) VALUES (?,?,?,?)", c + 1, c, s1, d);
		// _SVC is linked to both s1 and s3, but s3 is inactive, so role listings show only s1 for
		// it.
		post(Map.of("name", x + "_SVC", "services", svc(s1, s3)));
		post(Map.of("name", x + "_DSVC", "destinationAppliedRole", true, "services", svc(s1)));
		post(Map.of("name", x + "_DEST", "destinationAppliedRole", true));
		post(Map.of("name", x + "_COMP", "companyRole", true));
		post(Map.of("name", x + "_OTHER", "otherRole", true));
		post(Map.of("name", x + "_COMMON"));
		// INSERT IGNORE lets the tourist role already exist without failing the fixture.
		jdbc.update("INSERT IGNORE INTO ROL (id,nombre,rol_servicio,rol_aplicado_destino,rol_empresa,rol_otro) VALUES (?,?,0,0,0,0)",
				UUID.randomUUID().toString(), tourist);
		// The platform role row is written before the user row that names it in role_id.
		jdbc.update("INSERT IGNORE INTO PLATFORM_ROLE (id) VALUES ('ROLE_USER')");
		jdbc.update("INSERT INTO USER (user_id,email,full_name,active,role_id) VALUES (?,?,'Ana/Test',1,'ROLE_USER')", user, user + "@x.es");
		// Assignments with no service and no destination are the common ones that the lookups
		// return in their first entry.
		assign(x + "_COMMON", null, null, null);
		assign(tourist, null, null, null);
		assign(x + "_SVC", s2, null, null);
		assign(x + "_DSVC", s1, d, null);
		assign(x + "_DEST", null, c, d);
	}

	@AfterAll
	void cleanup() {
		// Rows that hold ids of other rows are deleted before those rows: user links before the
		// user, destination links before destinations, and services last.
		jdbc.update("DELETE FROM USUARIO_ROL_DESTINO_SERVICIO WHERE id_usuario=?", user);
		jdbc.update("DELETE FROM USER WHERE user_id=?", user);
		jdbc.update("DELETE FROM ROL_SERVICIO WHERE id_servicio LIKE ?", x + "%");
		// The escaped underscore matches a literal "_" after the prefix; an unescaped one would be
		// a single-character wildcard. The tourist role does not match and stays.
		jdbc.update("DELETE FROM ROL WHERE nombre LIKE ?", x + "\\_%");
		jdbc.update("DELETE FROM DESTINO_SERVICIO WHERE id_destino IN (?,?)", c, d);
		jdbc.update("DELETE FROM DESTINO WHERE id IN (?,?)", c, d);
		jdbc.update("DELETE FROM SERVICIO WHERE id LIKE ?", x + "%");
	}

	@Test
	void listsRolesByKindWithTheirActiveServices() {
		Role svc = mine("").stream().filter(r -> r.getName().equals(x + "_SVC")).findFirst().orElseThrow();
		assertThat(svc.isServiceRole()).isTrue();
		// Only s1 comes back, because s3 was inserted inactive.
		assertThat(svc.getServices()).extracting(ServiceDTO::getIdentifier).containsExactly(s1);
		// The common role has no kind flag set and still appears under /service.
		assertThat(names("/service")).contains(x + "_COMMON", x + "_SVC").doesNotContain(x + "_COMP", x + "_OTHER", x + "_DEST", x + "_DSVC");
		assertThat(names("/company")).containsExactly(x + "_COMP");
		assertThat(names("/other")).containsExactly(x + "_OTHER");
		// The expected order is by name, _DEST before _DSVC.
		assertThat(names("/destination")).containsExactly(x + "_DEST", x + "_DSVC");
	}

	@Test
	void listsRolesOfOneService() {
		// s1 is linked to both _SVC and _DSVC, listed by name; an unknown service identifier gives
		// 404.
		assertThat(names("/service/" + s1)).containsExactly(x + "_DSVC", x + "_SVC");
		assertThat(rest.getForEntity("/api/roles/service/nosuch" + x, String.class).getStatusCode().value()).isEqualTo(404);
	}

	@Test
	void rolesOfDestinationCarryInheritedDestinationsAndServices() {
		RolesDestination rd = rest.getForObject("/api/roles/destination/" + d, RolesDestination.class);
		assertThat(rd.isParentDestination()).isTrue();
		List<Role> roles = rd.getRoles().stream().filter(r -> r.getName().startsWith(x)).toList();
		assertThat(roles).extracting(Role::getName).containsExactly(x + "_DEST", x + "_DSVC");
		// _DEST was assigned at c with parent d, so c appears among its inherited destinations.
		assertThat(roles.get(0).getInheritDestinations()).extracting("identifier").containsExactly(c);
		// _DSVC's only service is s1, and s1 carries c through the destination link whose
		// id_destino_padre is d.
		assertThat(roles.get(1).getServices()).singleElement().satisfies(s -> {
			assertThat(s.getIdentifier()).isEqualTo(s1);
			assertThat(s.getInheritDestinations()).extracting("identifier").containsExactly(c);
		});
		// The child destination answers 200 as well.
		assertThat(rest.getForEntity("/api/roles/destination/" + c, String.class).getStatusCode().value()).isEqualTo(200);
		assertThat(rest.getForEntity("/api/roles/destination/nosuch" + x, String.class).getStatusCode().value()).isEqualTo(404);
	}

	@Test
	void createMakesServiceRoleAndRejectsDuplicatesAndUnknownServices() {
		// A role created with services comes back as a service role and is listed under each
		// linked service.
		assertThat(post(Map.of("name", x + "_NEW", "services", svc(s2))).getStatusCode().value()).isEqualTo(201);
		assertThat(names("/service/" + s2)).contains(x + "_NEW");
		assertThat(mine("").stream().filter(r -> r.getName().equals(x + "_NEW")).findFirst().orElseThrow().isServiceRole()).isTrue();
		// Posting a name that already exists gives 404, the same status as an unknown service.
		assertThat(post(Map.of("name", x + "_NEW")).getStatusCode().value()).isEqualTo(404);
		// An unknown service makes the whole create fail, so the role is not stored.
		assertThat(post(Map.of("name", x + "_BAD", "services", svc("nosuch" + x))).getStatusCode().value()).isEqualTo(404);
		assertThat(names("")).doesNotContain(x + "_BAD");
	}

	@Test
	void updateKeepsAndAddsServiceLinksAndDropsTheRest() {
		post(Map.of("name", x + "_UPD", "services", svc(s1, s2)));
		// Without the serviceRole flag, a role given services stays a service role, as on create.
		assertThat(put(x + "_UPD", Map.of("name", x + "_UPD", "services", svc(s1, s2)))).isEqualTo(200);
		assertThat(mine("").stream().filter(r -> r.getName().equals(x + "_UPD")).findFirst().orElseThrow().getServices())
				.extracting(ServiceDTO::getIdentifier).containsExactlyInAnyOrder(s1, s2);
		// With the flag set, the links end up exactly as sent: s2 is kept, s3 is added and s1 is
		// dropped. links reads the table directly, so inactive s3 shows up here.
		assertThat(put(x + "_UPD", Map.of("name", x + "_UPD", "serviceRole", true, "services", svc(s2, s3)))).isEqualTo(200);
		assertThat(links(x + "_UPD")).containsExactlyInAnyOrder(s2, s3);
		// Sending no services removes every link of the role.
		assertThat(put(x + "_UPD", Map.of("name", x + "_UPD"))).isEqualTo(200);
		assertThat(links(x + "_UPD")).isEmpty();
		assertThat(put("nosuch" + x, Map.of("name", "n"))).isEqualTo(404);
	}

	@Test
	void deleteRemovesRoleWithItsUserAndServiceLinks() {
		post(Map.of("name", x + "_DEL", "services", svc(s1)));
		assign(x + "_DEL", s1, null, null);
		rest.delete("/api/roles/" + x + "_DEL");
		assertThat(names("")).doesNotContain(x + "_DEL");
		// Both counts look for link rows whose role no longer exists; zero means the delete also
		// removed the role's user and service links.
		assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM USUARIO_ROL_DESTINO_SERVICIO u LEFT JOIN ROL r ON r.id=u.id_rol WHERE u.id_usuario=? AND r.id IS NULL", Integer.class, user)).isZero();
		assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM ROL_SERVICIO rs LEFT JOIN ROL r ON r.id=rs.id_rol WHERE rs.id_servicio=? AND r.id IS NULL", Integer.class, s1)).isZero();
	}

	@Test
	void cgpidLookupGivesCommonRolesWithoutTouristThenOneEntryPerService() {
		// The identifier is sent upper-cased after a space, and the answer must still be the
		// per-service form, with no destination key and no null values.
		String json = rest.getForObject("/api/security/user/" + user + "/service/ " + cgpid.toUpperCase(), String.class);
		assertThat(json).doesNotContain("null", "destination");
		List<SecurityRole> sr = lookup(cgpid);
		// The first entry has no service and holds only the common role; tourist is left out
		// although it is assigned with no service.
		assertThat(sr.get(0).getService()).isNull();
		assertThat(sr.get(0).getRoles()).containsExactly(x + "_COMMON");
		// Entries two and three are s1 and s2, the services the user has roles for; s1 holds
		// _DSVC, which was assigned at s1.
		assertThat(sr.subList(1, 3)).extracting(SecurityRole::getService).containsExactlyInAnyOrder(s1, s2);
		assertThat(sr.subList(1, 3)).filteredOn(r -> r.getService().equals(s1)).singleElement()
				.satisfies(r -> assertThat(r.getRoles()).containsExactly(x + "_DSVC"));
	}

	@Test
	void serviceLookupGivesCommonEntryThenOneEntryPerDestination() {
		List<SecurityRole> sr = lookup(s1);
		// For a service lookup the first entry holds the common roles, tourist included, and the
		// rest are one per destination, d for _DSVC and c for _DEST.
		assertThat(sr.get(0).getDestination()).isNull();
		assertThat(sr.get(0).getRoles()).containsExactlyInAnyOrder(x + "_COMMON", tourist);
		assertThat(sr.subList(1, 3)).extracting(SecurityRole::getDestination).containsExactlyInAnyOrder(d, c);
		// _SVC was assigned for s2 with no destination, so it joins the common entry of s2.
		assertThat(lookup(s2).get(0).getRoles()).containsExactlyInAnyOrder(x + "_COMMON", x + "_SVC", tourist);
		// This answer is keyed by destination, so no service key or null value appears.
		assertThat(rest.getForObject("/api/security/user/" + user + "/service/" + s1, String.class)).doesNotContain("null", "service");
		assertThat(rest.getForEntity("/api/security/user/nosuch" + x + "/service/" + s1, String.class).getStatusCode().value()).isEqualTo(404);
	}

	/**
	 * Builds the services array of a role body as one {"identifier": id} map per id.
	 */
	private List<Map<String, String>> svc(String... ids) {
		return Arrays.stream(ids).map(i -> Map.of("identifier", i)).toList();
	}

	private org.springframework.http.ResponseEntity<String> post(Map<String, Object> role) {
		return rest.postForEntity("/api/roles", role, String.class);
	}

	/**
	 * Returns only the status code, so callers compare it with plain integers.
	 */
	private int put(String name, Map<String, Object> role) {
		return rest.exchange("/api/roles/" + name, HttpMethod.PUT, new HttpEntity<>(role), String.class).getStatusCode().value();
	}

	/**
	 * INSERT ... SELECT resolves the role id by name; an unknown name inserts nothing and raises
	 * no error.
	 */
	private void assign(String role, String service, String dest, String father) {
		jdbc.update("INSERT INTO USUARIO_ROL_DESTINO_SERVICIO (id,id_usuario,id_rol,id_servicio,id_destino,id_destino_padre) "
				+ "SELECT ?,?,id,?,?,? FROM ROL WHERE nombre=?", UUID.randomUUID().toString(), user, service, dest, father, role);
	}

	/**
	 * Drops every role not created by this run, so roles left by other runs or other tests of the
	 * class don't reach the assertions.
	 */
	private List<Role> mine(String path) {
		return Arrays.stream(rest.getForObject("/api/roles" + path, Role[].class)).filter(r -> r.getName().startsWith(x)).toList();
	}

	private List<String> names(String path) {
		return mine(path).stream().map(Role::getName).toList();
	}

	/**
	 * Reads ROL_SERVICIO directly, so links to inactive services are included, unlike the REST
	 * listing.
	 */
	private List<String> links(String role) {
		return jdbc.queryForList("SELECT rs.id_servicio FROM ROL_SERVICIO rs JOIN ROL r ON r.id=rs.id_rol WHERE r.nombre=?", String.class, role);
	}

	private List<SecurityRole> lookup(String service) {
		return List.of(rest.getForObject("/api/security/user/" + user + "/service/" + service, SecurityRole[].class));
	}
}

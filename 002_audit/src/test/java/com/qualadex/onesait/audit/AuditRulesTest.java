/*
 * Unit tests of the audit rules, run without a Spring context. They cover how OtherNodeService
 * merges the global, entity and sub-entity field lists and picks configured paths out of a JSON
 * tree. They also cover how MainNodeService names an operation from a controller method's mapping
 * annotations, and how AuditAspect builds one record around a mocked call. Every expected value
 * comes from config(): its destinations entity and that entity's group sub-entity. The aspect test
 * keeps the records the aspect emits in a list.
 */
package com.qualadex.onesait.audit;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.qualadex.onesait.audit.configuration.AuditEventConfiguration;
import com.qualadex.onesait.audit.configuration.AuditEventConfiguration.EntityConfig;
import com.qualadex.onesait.audit.configuration.AuditEventConfiguration.EntityFields;
import com.qualadex.onesait.audit.utils.MainNodeService;
import com.qualadex.onesait.audit.utils.OtherNodeService;
import com.qualadex.onesait.audit.utils.SourceServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.junit.jupiter.api.Test;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

class AuditRulesTest {

	/**
	 * Shared parser; the tests compare JsonNode trees, so field order and formatting do not affect
	 * equality.
	 */
	static final ObjectMapper JSON = new ObjectMapper();
	final OtherNodeService fields = new OtherNodeService();

	/**
	 * Builds an EntityFields with no response list; config() passes null for any list a level
	 * leaves out.
	 */
	static EntityFields fields(List<String> params, List<String> request, Map<String, String> customOperation) {
		EntityFields f = new EntityFields();
		f.setParams(params);
		f.setRequest(request);
		f.setCustomOperation(customOperation);
		return f;
	}

	/**
	 * destinations has params id and page and response identifier. Its group sub-entity adds
	 * params state and id, request name, and a fixed name for put. global has only params page.
	 */
	static AuditEventConfiguration config() {
		EntityConfig destinations = new EntityConfig();
		destinations.setParams(List.of("id", "page"));
		destinations.setResponse(List.of("identifier"));
		// A HashMap, as Jackson reads it: the sub-entity of a path without a literal segment is null.
		destinations.setSubEntities(new HashMap<>(Map.of("group", fields(List.of("state", "id"), List.of("name"), Map.of("put", "Regroup destinations")))));
		AuditEventConfiguration config = new AuditEventConfiguration();
		config.setGlobal(fields(List.of("page"), null, null));
		config.setEntities(Map.of("destinations", destinations));
		return config;
	}

	@Test
	void mergeAddsGlobalEntityAndSubEntityFieldsInOrderWithoutDuplicates() {
		// Global comes first, then entity, then sub-entity, skipping repeats. page; then id, page
		// (page skipped); then state, id (id skipped): the result is page, id, state. Request and
		// response each come from the one level that sets them.
		EntityFields merged = fields.checkAndMergeConfig("destinations", "group", config());
		assertEquals(List.of("page", "id", "state"), merged.getParams());
		assertEquals(List.of("name"), merged.getRequest());
		assertEquals(List.of("identifier"), merged.getResponse());
	}

	@Test
	void unconfiguredEntityGetsGlobalFieldsOnly() {
		AuditEventConfiguration config = config();
		// assertSame: for an entity with no entry, the global EntityFields instance itself is
		// returned, not a merged copy.
		assertSame(config.getGlobal(), fields.checkAndMergeConfig("roles", "group", config));
	}

	@Test
	void fieldSelectionKeepsConfiguredPathsAsText() throws Exception {
		var source = JSON.readTree("{\"id\":7,\"secret\":\"s\",\"order\":{\"id\":1,\"user\":{\"name\":\"x\"}},"
				+ "\"items\":[{\"sku\":\"a\",\"qty\":1},{\"qty\":2}],\"code\":3}");
		// Values come out as text, so 7 becomes "7". order.user.name keeps only the first and last
		// segments under order. items.sku is applied to each array element and drops the element
		// that has no sku. A path that matches nothing, such as missing, adds nothing, and secret
		// and code are never asked for.
		assertEquals(JSON.readTree("{\"id\":\"7\",\"order\":{\"name\":\"x\"},\"items\":[{\"sku\":\"a\"}]}"),
				fields.getFields(source, List.of("id", "order.user.name", "items.sku", "missing")));
		// A scalar also configured with a dotted path is left out.
		assertNull(fields.getFields(source, List.of("code", "code.x")));
		// Nothing selected, or no paths at all, gives null rather than an empty object.
		assertNull(fields.getFields(source, List.of("missing")));
		assertNull(fields.getFields(source, List.of()));
	}

	/**
	 * Method bodies are empty; only the mapping and parameter annotations are read.
	 */
	@RequestMapping("/api/destinations")
	static class Destinations {
		@PostMapping("/list")
		public void getDestinations(@RequestBody Map<String, Object> filter) {}

		@PutMapping("/{id}/group")
		public void createOrUpdateGroup(@PathVariable("id") String id) {}

		@GetMapping("/{id}")
		public void byId(@PathVariable("id") String id, @RequestParam(name = "includeServices") boolean includeServices,
				@RequestParam(name = "includeChildren") boolean includeChildren) {}

		@PostMapping("/{id}/users")
		public void run(@PathVariable("id") String id) {}

		@PostMapping("/{id}/services")
		public void addServices(@PathVariable("id") String id) {}

		@PutMapping("/{id}/group")
		public void regroup(@PathVariable("id") String id, @RequestBody Map<String, Object> group) {}
	}

	/**
	 * Picks the method by name; the names in Destinations are unique, so the order of
	 * getDeclaredMethods does not matter. The method reaches getOperationType through a mocked
	 * join point and signature.
	 */
	static String operationType(String methodName) {
		var method = List.of(Destinations.class.getDeclaredMethods()).stream()
				.filter(m -> m.getName().equals(methodName)).findFirst().orElseThrow();
		JoinPoint joinPoint = mock(JoinPoint.class);
		MethodSignature signature = mock(MethodSignature.class);
		when(joinPoint.getSignature()).thenReturn(signature);
		when(signature.getMethod()).thenReturn(method);
		return new MainNodeService().getOperationType(joinPoint, config(), "destinations");
	}

	@Test
	void operationTypeIsDerivedFromMethodPathAndQueryParams() {
		// A POST with a body gives List, and a GET lists its query params after "by". The POSTs on
		// /{id}/users and /{id}/services give Call and Create, so the verb does not come from the
		// HTTP method alone.
		assertEquals("List destinations list", operationType("getDestinations"));
		assertEquals("Get destinations by includeServices, includeChildren", operationType("byId"));
		assertEquals("Call destinations users", operationType("run"));
		assertEquals("Create destinations services", operationType("addServices"));
	}

	@Test
	void subEntityCustomOperationOverridesDerivedType() {
		// PUT /{id}/group: the last literal segment, group, selects the sub-entity, whose put
		// entry replaces the derived name.
		assertEquals("Regroup destinations", operationType("createOrUpdateGroup"));
	}

	@Test
	void auditOffAWebRequestRecordsTheBodyArgumentAsRequest() throws Throwable {
		ProceedingJoinPoint joinPoint = mock(ProceedingJoinPoint.class);
		MethodSignature signature = mock(MethodSignature.class);
		when(joinPoint.getSignature()).thenReturn(signature);
		when(joinPoint.getTarget()).thenReturn(new Destinations());
		when(signature.getMethod()).thenReturn(Destinations.class.getMethod("regroup", String.class, Map.class));
		when(signature.getParameterNames()).thenReturn(new String[] { "id", "group" });
		when(joinPoint.getArgs()).thenReturn(new Object[] { "MAD", Map.of("name", "Madrid") });
		when(joinPoint.proceed()).thenReturn("done");
		List<String> records = new ArrayList<>();
		// The aspect takes the configuration and a sink for each JSON record, here records::add.
		// Its helper services are set directly as fields, since nothing injects them in this test.
		AuditAspect aspect = new AuditAspect(config(), records::add);
		aspect.sourcesService = new SourceServices();
		aspect.fieldServices = fields;
		aspect.mainNodeServices = new MainNodeService();

		// No request is bound to this thread, as in a scheduled job.
		assertEquals("done", aspect.audit(joinPoint, null));
		// user falls back to Unknown when no request is bound. Params/id comes from the path
		// variable id and Request/name from the @RequestBody argument, both listed in the merged
		// group fields.
		var record = JSON.readTree(records.get(0));
		assertEquals("Unknown", record.get("user").asText());
		assertEquals("MAD", record.at("/Params/id").asText());
		assertEquals("Madrid", record.at("/Request/name").asText());
	}
}

/*
 * Exercises the subscriptions REST API and SubscriptionService against the started application. It
 * covers subscribing and resubscribing, validation, lookup and listing, strict and loose matching
 * with wildcards, and unsubscribing with its audit records. It also covers the delivery state each
 * subscriber keeps for a device notification. Every subscription a test makes is recorded in made
 * and deleted through the service after the test.
 */
package com.qualadex.onesait.notification.rest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasItems;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;
import com.qualadex.onesait.notification.StandInsTest;
import com.qualadex.onesait.notification.dto.DeviceNotificationDTO;
import com.qualadex.onesait.notification.dto.NotificationDTO;
import com.qualadex.onesait.notification.dto.SubscriptionDTO;
import com.qualadex.onesait.notification.model.mongodb.DeviceNotification;
import com.qualadex.onesait.notification.repositories.mongodb.NotificationRepository;
import com.qualadex.onesait.notification.services.SubscriptionService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

/**
 * Subscriber ids and tag names carry a fresh prefix, so rows left in the database by others never match.
 */
class SubscriptionRestControllerTest extends StandInsTest {

	/**
	 * First 8 characters of a random UUID; JUnit creates a new instance per test method by
	 * default, so each test gets its own prefix.
	 */
	private final String p = UUID.randomUUID().toString().substring(0, 8);
	/**
	 * Full subscriber ids to delete after each test, added before the request is sent.
	 */
	private final List<String> made = new ArrayList<>();

	@Autowired
	private SubscriptionService subscriptionService;

	@Autowired
	private NotificationRepository notificationRepository;

	@AfterEach
	void removeSubscriptions() {
		made.forEach(subscriptionService::delete);
	}

	private ResultActions subscribe(String id, String fields) throws Exception {
		made.add(p + id);
		return mvc.perform(post("/api/subscriptions").contentType(MediaType.APPLICATION_JSON).content(
				"{\"subscriberId\":\"" + p + id + "\",\"notificationEndpoint\":\"http://localhost/" + id
						+ "\",\"subscriptionFields\":{" + fields.replace("'", "\"").replace("\"@", "\"" + p) + "}}"));
	}

	/**
	 * Posts the fields to the match endpoint with the extrictMatch parameter and expects 200.
	 * Returns the matched subscriber ids with the prefix cut off, sorted so that containsExactly
	 * can be used.
	 */
	private List<String> match(boolean strict, String fields) throws Exception {
		String body = mvc.perform(post("/api/subscriptions/match").param("extrictMatch", String.valueOf(strict))
				.contentType(MediaType.APPLICATION_JSON).content("{" + fields.replace("'", "\"").replace("\"@", "\"" + p) + "}"))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		return JsonPath.<List<String>>read(body, "$[*].subscriberId").stream()
				.map(id -> id.substring(p.length())).sorted().toList();
	}

	@Test
	void subscribeAgainReplacesEndpointAndTags() throws Exception {
		subscribe("a", "'@zone':'north','@floor':'2'").andExpect(status().isOk());
		// The same subscriber again with only floor=4. The tag list is replaced, not merged, so
		// zone=north no longer matches it.
		subscribe("a", "'@floor':'4'").andExpect(status().isOk());
		mvc.perform(get("/api/subscriptions/subscriber/" + p + "a"))
				.andExpect(jsonPath("$.notificationEndpoint").value("http://localhost/a"))
				.andExpect(jsonPath("$.subscriptionFields.length()").value(1))
				.andExpect(jsonPath("$.subscriptionFields['" + p + "floor']").value("4"));
		assertThat(match(true, "'@zone':'north'")).isEmpty();
	}

	@ParameterizedTest
	@ValueSource(strings = { "{\"subscriberId\":\"x\",\"notificationEndpoint\":\"ftp://h\",\"subscriptionFields\":{\"k\":\"v\"}}",
			"{\"notificationEndpoint\":\"http://h\",\"subscriptionFields\":{\"k\":\"v\"}}",
			"{\"subscriberId\":\"x\",\"notificationEndpoint\":\"http://h\",\"subscriptionFields\":{}}" })
	void subscribeWithoutARequiredFieldIsRejected(String body) throws Exception {
		mvc.perform(post("/api/subscriptions").contentType(MediaType.APPLICATION_JSON).content(body))
				.andExpect(status().isBadRequest()).andExpect(jsonPath("$.status").value(400));
	}

	@Test
	void unknownSubscriberIsNotFound() throws Exception {
		mvc.perform(get("/api/subscriptions/subscriber/" + p)).andExpect(status().isNotFound());
	}

	@Test
	void listHoldsEverySubscription() throws Exception {
		subscribe("l", "'@k':'v'");
		mvc.perform(get("/api/subscriptions")).andExpect(jsonPath("$[*].subscriberId", hasItem(p + "l")));
	}

	@Test
	void strictMatchNeedsEveryFieldAndLooseMatchAnyOne() throws Exception {
		subscribe("n2", "'@zone':'north','@floor':'2'");
		subscribe("s2", "'@zone':'south','@floor':'2'");
		subscribe("n", "'@zone':'north'");
		// Strict needs every requested field, and only n2 has both. Loose needs any one: n by
		// zone, s2 by floor, n2 by both.
		assertThat(match(true, "'@zone':'north','@floor':'2'")).containsExactly("n2");
		assertThat(match(false, "'@zone':'north','@floor':'2'")).containsExactly("n", "n2", "s2");
		// An empty field map strictly matches all three. The result may also hold other
		// subscriptions without the prefix, so this goes around match() and checks with hasItems.
		mvc.perform(post("/api/subscriptions/match").param("extrictMatch", "true").contentType(MediaType.APPLICATION_JSON).content("{}"))
				.andExpect(status().isOk()).andExpect(jsonPath("$[*].subscriberId", hasItems(p + "n2", p + "s2", p + "n")));
	}

	@Test
	void wildcardsMatchAnyValue() throws Exception {
		subscribe("any", "'@zone':'*'");
		subscribe("east", "'@zone':'east'");
		// A stored * matches any requested value, so west finds any. A requested * matches every
		// stored value, so it finds any and east.
		assertThat(match(true, "'@zone':'west'")).containsExactly("any");
		assertThat(match(true, "'@zone':'*'")).containsExactly("any", "east");
	}

	@Test
	void unsubscribeDeletesAndBothCallsAreAudited() throws Exception {
		subscribe("u", "'@k':'v'").andExpect(status().isOk());
		Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
		// Unpadded base64url header and payload with a fixed third part. The payload's username is
		// the user the UNSUBSCRIBE record must show.
		String signedJwt = b64.encodeToString("{\"alg\":\"HS256\"}".getBytes()) + "."
				+ b64.encodeToString(("{\"username\":\"" + p + "ana\"}").getBytes()) + ".c2lnbmF0dXJl";
		// Deleting answers with the removed subscription, hence its endpoint in the body.
		mvc.perform(delete("/api/subscriptions/subscriber/" + p + "u").header("Authorization", "Bearer " + signedJwt)).andExpect(status().isOk())
				.andExpect(jsonPath("$.notificationEndpoint").value("http://localhost/u"));
		mvc.perform(get("/api/subscriptions/subscriber/" + p + "u")).andExpect(status().isNotFound());
		// Records can reach the listener after the response, so this polls up to 50 times at 100
		// ms, about 5 s, for two records naming the subscriber.
		for (int i = 0; i < 50 && AUDITS.stream().filter(a -> a.contains(p + "u")).count() < 2; i++) {
			Thread.sleep(100);
		}
		assertThat(AUDITS).filteredOn(a -> a.contains("\"subscriber\":\"" + p + "u\""))
				.anySatisfy(a -> assertThat(a).contains("\"operation_type\":\"SUBSCRIBE\"", "\"operation_result\":\"SUCCESS\""))
				.anySatisfy(a -> assertThat(a).contains("\"operation_type\":\"UNSUBSCRIBE\"", "\"operation_result\":\"SUCCESS\"", "\"user\":\"" + p + "ana\""));
	}

	/**
	 * A device notification without target fields, sent twice to a subscriber whose endpoint answers 200 and one
	 * whose endpoint answers 500: the second time both records exist already.
	 */
	@Test
	void eachSubscriberKeepsItsOwnDeliveryState() throws Exception {
		// Paths ending in bad answer 500 and all others 200, with no body; the request body is
		// read first.
		HttpServer endpoints = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		endpoints.createContext("/", ex -> {
			ex.getRequestBody().readAllBytes();
			ex.sendResponseHeaders(ex.getRequestURI().getPath().endsWith("bad") ? 500 : 200, -1);
			ex.close();
		});
		endpoints.start();
		try {
			for (String id : List.of("ok", "bad")) {
				SubscriptionDTO subscription = new SubscriptionDTO();
				subscription.setSubscriberId(p + id);
				subscription.setNotificationEndpoint("http://localhost:" + endpoints.getAddress().getPort() + "/" + id);
				subscription.setSubscriptionFields(Map.of(p + "zone", "north"));
				subscriptionService.subscribe(subscription);
				made.add(p + id);
			}
			DeviceNotificationDTO notification = new DeviceNotificationDTO();
			notification.setNotificationId(p);
			notification.setType(NotificationDTO.Type.DEVICE);
			// Notified twice with strict matching, waiting up to 30 s for each send to finish.
			for (int i = 0; i < 2; i++) {
				subscriptionService.notifySubscriptors(notification, Map.of(p + "zone", "north"), true).get(30, TimeUnit.SECONDS);
			}
			// The notification passed in is not given a subscriber id; each delivery record holds
			// its own.
			assertThat(notification.getSubscriberId()).isNull();
			// After two rounds there is exactly one record per subscriber, each with its own
			// state: DELIVERED for the 200 endpoint, FAILED for the 500.
			assertThat(notificationRepository.findByNotificationId(p))
					.extracting(n -> ((DeviceNotification) n).getSubscriberId() + "=" + n.getNotificationState())
					.containsExactlyInAnyOrder(p + "ok=DELIVERED", p + "bad=FAILED");
		} finally {
			endpoints.stop(0);
		}
	}
}

package com.qualadex.onesait.notification;

import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import org.junit.jupiter.api.Test;

class NotificationServicesApplicationTest extends StandInsTest {

	@Test
	void startsAndRootLeadsToTheApiDocs() throws Exception {
		mvc.perform(get("/")).andExpect(redirectedUrl("/swagger-ui.html"));
		mvc.perform(get("/v3/api-docs")).andExpect(content().string(containsString("/api/subscriptions/match")));
	}
}

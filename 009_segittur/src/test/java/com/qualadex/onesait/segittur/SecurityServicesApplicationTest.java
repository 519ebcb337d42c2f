/*
 * Smoke test that boots the whole application on a random port under the test profile. It checks
 * that the role list answers 200 with a JSON array and that the OpenAPI document names the
 * destinations path.
 */
package com.qualadex.onesait.segittur;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.ActiveProfiles;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class SecurityServicesApplicationTest {

	@Autowired
	private TestRestTemplate rest;

	@Test
	void startsAgainstMariaDbAndServesRolesAndApiDocs() {
		ResponseEntity<Object[]> roles = rest.getForEntity("/api/roles", Object[].class);
		assertThat(roles.getStatusCode()).isEqualTo(HttpStatus.OK);
		assertThat(roles.getBody()).isNotNull();
		// Only a substring check on the raw JSON, so any mention of the path passes.
		assertThat(rest.getForEntity("/v3/api-docs", String.class).getBody()).contains("/api/destinations");
	}
}

/*
 * Runs SegitturProtocolMapper against SecurityServiceStub and checks three things: the request
 * path, the JSON claim built from the answer, and the optional service-name claim.
 */
package com.qualadex.onesait.segittur.keycloak.oidc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualadex.onesait.segittur.keycloak.SecurityServiceStub;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.keycloak.models.ClientSessionContext;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.ProtocolMapperModel;
import org.keycloak.models.UserSessionModel;
import org.keycloak.representations.AccessToken;

class SegitturProtocolMapperTest {

	private final KeycloakSession session = mock(KeycloakSession.class, RETURNS_DEEP_STUBS);
	private final UserSessionModel userSession = mock(UserSessionModel.class, RETURNS_DEEP_STUBS);
	private final ClientSessionContext ctx = mock(ClientSessionContext.class, RETURNS_DEEP_STUBS);

	/**
	 * The client id is stubbed both on the session context and on the client session, and its
	 * space tests how the id is encoded in the path. access.token.claim is added so that the
	 * mapper writes to the access token.
	 */
	private AccessToken map(Map<String, String> config) {
		when(session.getContext().getClient().getClientId()).thenReturn("portal web");
		when(ctx.getClientSession().getClient().getClientId()).thenReturn("portal web");
		when(userSession.getUser().getUsername()).thenReturn("ana");
		ProtocolMapperModel model = new ProtocolMapperModel();
		model.setConfig(new HashMap<>(config));
		model.getConfig().put("access.token.claim", "true");
		return new SegitturProtocolMapper().transformAccessToken(new AccessToken(), model, session, userSession, ctx);
	}

	@Test
	void putsSecurityAnswerUnderClaimAndClientIdUnderServiceClaim() throws Exception {
		try (SecurityServiceStub stub = new SecurityServiceStub(200, "[{\"destination\":\"benidorm\",\"roles\":[\"GESTOR\"]}]")) {
			AccessToken token = map(Map.of("claim.name", "segittur", "jsonType.label", "JSON",
					"INCLUDE_SERVICE_NAME", "TRUE", "SERVICE_NAME_ATT", "svc"));

			// The user and the client id go into the path, with the space in portal web encoded as
			// +.
			assertThat(stub.lastPath).isEqualTo("/security-services/api/security/user/ana/service/portal+web");
			// With jsonType.label set to JSON, the claim holds the parsed answer rather than its
			// text.
			assertThat(((JsonNode) token.getOtherClaims().get("segittur")).get(0).get("roles").get(0).asText()).isEqualTo("GESTOR");
			// SERVICE_NAME_ATT picks the key of the client-id claim; across the tests,
			// INCLUDE_SERVICE_NAME is honoured both as TRUE and as true.
			assertThat(token.getOtherClaims()).containsEntry("svc", "portal web");
		}
	}

	@Test
	void withoutIncludeServiceKeyAndOnErrorStatusNoClaimIsAdded() throws Exception {
		try (SecurityServiceStub stub = new SecurityServiceStub(404, "{}")) {
			AccessToken token = map(Map.of("claim.name", "segittur", "jsonType.label", "JSON"));

			// A 404 answer adds no claim, and without INCLUDE_SERVICE_NAME there is no service
			// claim either.
			assertThat(token.getOtherClaims()).isEmpty();
		}
	}

	@Test
	void serviceNameDefaultsToServiceWhenKeyMissingAndTokenIsIssuedWhenServiceIsDown() {
		// No stub is running, so the call to the security service fails, yet a token is still
		// issued; with no SERVICE_NAME_ATT, its only claim is service.
		AccessToken token = map(Map.of("claim.name", "segittur", "INCLUDE_SERVICE_NAME", "true"));

		assertThat(token.getOtherClaims()).containsOnlyKeys("service");
	}
}

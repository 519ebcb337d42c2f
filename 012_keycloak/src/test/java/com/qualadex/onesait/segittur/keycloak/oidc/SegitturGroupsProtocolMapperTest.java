/*
 * Runs SegitturGroupsProtocolMapper against a SecurityServiceStub and checks the groups claim it
 * builds from the answered list of role entries.
 */
package com.qualadex.onesait.segittur.keycloak.oidc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.qualadex.onesait.segittur.keycloak.SecurityServiceStub;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.keycloak.models.ClientSessionContext;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.ProtocolMapperModel;
import org.keycloak.models.UserSessionModel;
import org.keycloak.representations.AccessToken;

class SegitturGroupsProtocolMapperTest {

	private AccessToken groupsFor(int status, String body) throws Exception {
		KeycloakSession session = mock(KeycloakSession.class, RETURNS_DEEP_STUBS);
		UserSessionModel userSession = mock(UserSessionModel.class, RETURNS_DEEP_STUBS);
		when(session.getContext().getClient().getClientId()).thenReturn("portal");
		when(userSession.getUser().getUsername()).thenReturn("ana");
		ProtocolMapperModel model = new ProtocolMapperModel();
		model.setConfig(new HashMap<>(Map.of("access.token.claim", "true")));
		// The stub is closed before returning, so the next call can bind port 18086 again.
		try (SecurityServiceStub stub = new SecurityServiceStub(status, body)) {
			return new SegitturGroupsProtocolMapper().transformAccessToken(new AccessToken(), model, session, userSession,
					mock(ClientSessionContext.class));
		}
	}

	@Test
	void flattensRolesOfAllEntriesTrimmedWithoutDuplicatesOrBlanks() throws Exception {
		// Expected result: the roles of every entry in first-seen order, trimmed, with duplicates
		// dropped and blank and non-text values (5) skipped; an entry without roles adds nothing.
		AccessToken token = groupsFor(200, "[{\"roles\":[\"A\",\"B\"]},{\"destination\":\"d\",\"roles\":[\"B\",\" C \",\" \",5]},{}]");

		assertThat(token.getOtherClaims().get("groups")).asList().containsExactly("A", "B", "C");
	}

	@Test
	void unparsableBodyGivesEmptyGroupsAndErrorStatusGivesNoClaim() throws Exception {
		// A 200 answer whose body is not JSON still adds groups as an empty list, while a 500
		// answer adds no groups claim.
		assertThat(groupsFor(200, "not json").getOtherClaims().get("groups")).asList().isEmpty();
		assertThat(groupsFor(500, "[]").getOtherClaims()).doesNotContainKey("groups");
	}
}

/*
 * Checks how SegitturFullNameMapper splits one user attribute into the givenName and surname
 * claims of the access token.
 */
package com.qualadex.onesait.segittur.keycloak.oidc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.keycloak.models.ProtocolMapperModel;
import org.keycloak.models.UserSessionModel;
import org.keycloak.representations.AccessToken;

class SegitturFullNameMapperTest {

	/**
	 * Only getAttributeStream(attribute) is stubbed. For preferredUsername no FULL_NAME_ATTRIBUTE
	 * is set, so the mapper must fall back to that attribute to find the value.
	 */
	private Map<String, Object> claimsFor(String attribute, String... values) {
		UserSessionModel userSession = mock(UserSessionModel.class, RETURNS_DEEP_STUBS);
		when(userSession.getUser().getAttributeStream(attribute)).thenReturn(Stream.of(values));
		ProtocolMapperModel model = new ProtocolMapperModel();
		model.setConfig(attribute.equals("preferredUsername") ? Map.of("access.token.claim", "true")
				: Map.of("access.token.claim", "true", "FULL_NAME_ATTRIBUTE", attribute));
		return new SegitturFullNameMapper().transformAccessToken(new AccessToken(), model, null, userSession, null).getOtherClaims();
	}

	@Test
	void splitsAtFirstSlash() {
		// Only the first value counts; it is cut at its first slash and each side is trimmed,
		// giving Ana and Ruiz/Gil.
		assertThat(claimsFor("fullName", " Ana / Ruiz/Gil ", "Other/Value"))
				.containsEntry("givenName", "Ana").containsEntry("surname", "Ruiz/Gil");
	}

	@Test
	void valueWithoutSlashFillsBothAndMissingValueAddsNothing() {
		assertThat(claimsFor("preferredUsername", "Ana Ruiz"))
				.containsEntry("givenName", "Ana Ruiz").containsEntry("surname", "Ana Ruiz");
		// An attribute with no value at all leaves the claims empty.
		assertThat(claimsFor("fullName")).isEmpty();
	}
}

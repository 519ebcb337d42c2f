package com.qualadex.onesait.segittur.keycloak.saml;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.qualadex.onesait.segittur.keycloak.SecurityServiceStub;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.keycloak.dom.saml.v2.assertion.AttributeStatementType;
import org.keycloak.dom.saml.v2.assertion.AttributeType;
import org.keycloak.models.ProtocolMapperModel;
import org.keycloak.models.UserSessionModel;

class SegitturSAMLProtocolMapperTest {

	private AttributeStatementType map(Map<String, String> config, int status, String body, String[] path) throws Exception {
		UserSessionModel userSession = mock(UserSessionModel.class, RETURNS_DEEP_STUBS);
		when(userSession.getUser().getUsername()).thenReturn("ana");
		ProtocolMapperModel model = new ProtocolMapperModel();
		model.setConfig(config);
		AttributeStatementType statement = new AttributeStatementType();
		try (SecurityServiceStub stub = new SecurityServiceStub(status, body)) {
			new SegitturSAMLProtocolMapper().transformAttributeStatement(statement, model, null, userSession, null);
			path[0] = stub.lastPath;
		}
		return statement;
	}

	@Test
	void addsMemberOfWithDestinationPrefixedRolesForConfiguredService() throws Exception {
		String[] path = new String[1];
		AttributeStatementType statement = map(Map.of("SERVICE_NAME_ATT", "web"), 200,
				"[{\"roles\":[\"ADMIN\",\"\"]},{\"destination\":\"benidorm\",\"roles\":[\"GESTOR\"]},{\"destination\":\"x\"}]", path);

		assertThat(path[0]).isEqualTo("/security-services/api/security/user/ana/service/web");
		AttributeType attribute = statement.getAttributes().get(0).getAttribute();
		assertThat(attribute.getName()).isEqualTo("memberOf");
		assertThat(attribute.getAttributeValue()).containsExactly("ADMIN", "benidorm:GESTOR");
	}

	@Test
	void noRolesOrErrorStatusAddsNoAttributeAndServiceDefaultsToService() throws Exception {
		String[] path = new String[1];
		assertThat(map(Map.of(), 200, "{\"roles\":[\"A\"]}", path).getAttributes()).isEmpty();
		assertThat(path[0]).endsWith("/service/service");
		assertThat(map(Map.of(), 404, "[{\"roles\":[\"A\"]}]", path).getAttributes()).isEmpty();
	}

	@Test
	void errorStatusResponsesAreClosedSoTheConnectionIsReused() throws Exception {
		UserSessionModel userSession = mock(UserSessionModel.class, RETURNS_DEEP_STUBS);
		when(userSession.getUser().getUsername()).thenReturn("ana");
		ProtocolMapperModel model = new ProtocolMapperModel();
		model.setConfig(Map.of());
		try (SecurityServiceStub stub = new SecurityServiceStub(500, "{\"message\":\"error\"}")) {
			for (int i = 0; i < 3; i++) {
				new SegitturSAMLProtocolMapper().transformAttributeStatement(new AttributeStatementType(), model, null, userSession, null);
			}
			assertThat(stub.clientPorts).hasSize(1);
		}
	}
}

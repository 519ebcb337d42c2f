/*
 * Adds a multi-valued SAML attribute holding the user's roles, fetched over HTTP from a security
 * service at login. transformAttributeStatement builds the request URL from the username and the
 * configured service name and calls the service synchronously through one shared client. It hands
 * the JSON body to extractRolesFromBody and adds the attribute only when at least one role comes
 * back. Every failure is logged and swallowed, so the assertion is still issued, just without the
 * roles.
 */
package com.qualadex.onesait.segittur.keycloak.saml;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jboss.logging.Logger;
import org.keycloak.dom.saml.v2.assertion.AttributeStatementType;
import org.keycloak.dom.saml.v2.assertion.AttributeType;
import org.keycloak.models.AuthenticatedClientSessionModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.ProtocolMapperModel;
import org.keycloak.models.UserSessionModel;
import org.keycloak.protocol.saml.mappers.AbstractSAMLProtocolMapper;
import org.keycloak.protocol.saml.mappers.SAMLAttributeStatementMapper;
import org.keycloak.provider.ProviderConfigProperty;

public class SegitturSAMLProtocolMapper extends AbstractSAMLProtocolMapper implements SAMLAttributeStatementMapper {

	public static final String PROVIDER_ID = "saml-custom-protocol-mapper-segittur";
	private static final Logger logger = Logger.getLogger(SegitturSAMLProtocolMapper.class);
	/**
	 * A single client is shared by every mapping call, so connections are pooled across logins.
	 */
	private static final OkHttpClient client = new OkHttpClient();
	/**
	 * Read once at class load, so changing the environment variable takes effect only after a
	 * restart.
	 */
	private static final String SECURITY_SERVICES_URL = System.getenv("SECURITY_SERVICES_URL") != null
			? System.getenv("SECURITY_SERVICES_URL")
			: "http://localhost:8086/security-services";

	private static final String ATTRIBUTE_MEMBER_OF = "urn:oid:2.16.840.1.113719.1.1.4.1.25";

	/**
	 * Key of the only config property; its value becomes the last path segment of the roles URL.
	 */
	private static final String SERVICE_NAME_ATT = "SERVICE_NAME_ATT";
	private static final String SERVICE_NAME_ATT_DEFAULT = "service";

	private static final String TOKEN_MAPPER_CATEGORY = "SAML Attribute Mapper";

	@Override
	public String getDisplayCategory() {
		return TOKEN_MAPPER_CATEGORY;
	}

	@Override
	public String getDisplayType() {
		return "Segittur SAML Roles Mapper";
	}

	@Override
	public String getId() {
		return PROVIDER_ID;
	}

	@Override
	public String getHelpText() {
		return "Adds Segittur roles as SAML attribute 'memberOf' and optionally the service name.";
	}

	@Override
	public List<ProviderConfigProperty> getConfigProperties() {
		List<ProviderConfigProperty> props = new ArrayList<>();
		ProviderConfigProperty serviceNameAtt = new ProviderConfigProperty();
		serviceNameAtt.setName(SERVICE_NAME_ATT);
		serviceNameAtt.setLabel("Target service name");
		serviceNameAtt.setType(ProviderConfigProperty.STRING_TYPE);
		serviceNameAtt.setDefaultValue(SERVICE_NAME_ATT_DEFAULT);
		serviceNameAtt.setHelpText("The identifier of the service used in the roles API call.");
		props.add(serviceNameAtt);
		return props;
	}

	@Override
	public void transformAttributeStatement(AttributeStatementType attributeStatement, ProtocolMapperModel mappingModel,
			KeycloakSession session, UserSessionModel userSession, AuthenticatedClientSessionModel clientSession) {
		try {
			long start = System.currentTimeMillis();
			String username = userSession.getUser().getUsername();
			// The default applies only when the key is absent from the mapper's config.
			String serviceName = mappingModel.getConfig().getOrDefault(SERVICE_NAME_ATT, SERVICE_NAME_ATT_DEFAULT);
			// Both segments are form-encoded, so with user "a b" and the default service the path
			// ends in /api/security/user/a+b/service/service.
			String url = SECURITY_SERVICES_URL + "/api/security/user/"
					+ URLEncoder.encode(username, StandardCharsets.UTF_8.name()) + "/service/"
					+ URLEncoder.encode(serviceName, StandardCharsets.UTF_8.name());

			Request request = new Request.Builder().url(url).build();
			Call call = client.newCall(request);
			// try-with-resources closes the response and releases its connection even when parsing
			// fails.
			try (Response response = call.execute()) {

				// Only a non-success status or a missing body logs the warning; a successful reply
				// with no roles adds nothing silently.
				if (response.isSuccessful() && response.body() != null) {
					String body = response.body().string();
					List<String> roles = extractRolesFromBody(body);

					// Skipping an empty list avoids emitting a memberOf attribute with no values.
					if (!roles.isEmpty()) {
						AttributeType attribute = new AttributeType("memberOf");
						attribute.setNameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:basic");
						attribute.setFriendlyName("memberOf");
						// Each role becomes a separate AttributeValue, in the order the service
						// listed them.
						roles.forEach(r -> attribute.addAttributeValue(r));
						attributeStatement.addAttribute(new AttributeStatementType.ASTChoiceType(attribute));
					}
				} else {
					logger.warnf("No roles returned for user %s", username);
				}
			}
			logger.debugf("Segittur SAML roles mapped in %d ms", System.currentTimeMillis() - start);
		} catch (Exception e) {
			logger.error("Error retrieving Segittur roles for SAML", e);
		}
	}

	// Roles of entries that carry a "destination" are returned as "destination:role".
	private List<String> extractRolesFromBody(String body) {
		// Returns an empty list when the JSON is unreadable or its root is not an array.
		List<String> roles = new ArrayList<>();
		try {
			ObjectMapper mapper = new ObjectMapper();
			JsonNode root = mapper.readTree(body);
			if (root.isArray()) {
				for (JsonNode entry : root) {
					JsonNode rolesNode = entry.get("roles");
					if (rolesNode != null && rolesNode.isArray()) {
						for (JsonNode role : rolesNode) {
							// Blank texts are skipped, and Jackson gives an empty text for object
							// and array nodes. For example, {"destination":"x","roles":["admin","
							// "]} yields only "x:admin".
							String roleText = role.asText();
							if (roleText != null && !roleText.isBlank()) {
								if (entry.has("destination")) {
									String destination = entry.get("destination").asText();
									roles.add(destination + ":" + roleText);
								} else {
									roles.add(roleText);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("Error parsing roles from JSON response", e);
		}
		return roles;
	}
}

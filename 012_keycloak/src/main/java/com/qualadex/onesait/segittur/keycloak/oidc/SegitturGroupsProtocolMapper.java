/*
 * Keycloak OIDC protocol mapper that asks an external security service which roles the user holds
 * for the requesting client, and writes them as a deduplicated groups claim. setClaim builds the
 * request from the username and client id and calls the service synchronously. It hands a
 * successful body to extractGroups, which flattens the roles arrays of every entry. Access tokens
 * get the claim only when the include-in-access-token switch is on; other token types reach
 * setClaim through the base class. Any failure is logged and leaves the token without the claim
 * instead of stopping token issuance.
 */
package com.qualadex.onesait.segittur.keycloak.oidc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jboss.logging.Logger;
import org.keycloak.models.ClientSessionContext;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.ProtocolMapperModel;
import org.keycloak.models.UserSessionModel;
import org.keycloak.protocol.oidc.mappers.AbstractOIDCProtocolMapper;
import org.keycloak.protocol.oidc.mappers.OIDCAccessTokenMapper;
import org.keycloak.protocol.oidc.mappers.OIDCAttributeMapperHelper;
import org.keycloak.protocol.oidc.mappers.OIDCIDTokenMapper;
import org.keycloak.protocol.oidc.mappers.UserInfoTokenMapper;
import org.keycloak.provider.ProviderConfigProperty;
import org.keycloak.representations.AccessToken;
import org.keycloak.representations.IDToken;

/**
 * Protocol mapper that returns the flattened list of Segittur roles for the
 * current user and service.
 */
public class SegitturGroupsProtocolMapper extends AbstractOIDCProtocolMapper
		implements OIDCAccessTokenMapper, OIDCIDTokenMapper, UserInfoTokenMapper {

	public static final String PROVIDER_ID = "oidc-custom-protocol-mapper-segittur-groups";

	private static final Logger logger = Logger.getLogger(SegitturGroupsProtocolMapper.class);
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final List<ProviderConfigProperty> configProperties = new ArrayList<>();
	/**
	 * Read once at class load, so a change to the environment variable takes effect only after a
	 * restart. When the variable is unset, a local default address is used.
	 */
	private static final String SECURITY_SERVICES_URL = System.getenv("SECURITY_SERVICES_URL") == null
			? "http://localhost:8086/security-services"
			: System.getenv("SECURITY_SERVICES_URL");

	static {
		OIDCAttributeMapperHelper.addIncludeInTokensConfig(configProperties, SegitturGroupsProtocolMapper.class);
	}

	/**
	 * One client per mapper instance, reused for every request so its connection pool is shared.
	 */
	private final OkHttpClient client = new OkHttpClient();

	@Override
	public String getDisplayCategory() {
		return "Token mapper";
	}

	@Override
	public String getDisplayType() {
		return "Segittur groups mapper";
	}

	@Override
	public String getId() {
		return PROVIDER_ID;
	}

	@Override
	public String getHelpText() {
		return "Adds flattened Segittur groups claim";
	}

	@Override
	public List<ProviderConfigProperty> getConfigProperties() {
		return configProperties;
	}

	@Override
	public AccessToken transformAccessToken(AccessToken token, ProtocolMapperModel mappingModel,
			KeycloakSession session, UserSessionModel userSession, ClientSessionContext clientSessionCtx) {
		if (OIDCAttributeMapperHelper.includeInAccessToken(mappingModel)) {
			setClaim(token, mappingModel, userSession, session, clientSessionCtx);
		}
		return token;
	}

	@Override
	protected void setClaim(IDToken token, ProtocolMapperModel mappingModel, UserSessionModel userSession,
			KeycloakSession keycloakSession, ClientSessionContext clientSessionCtx) {
		try {
			String clientId = keycloakSession.getContext().getClient().getClientId();
			String username = userSession.getUser().getUsername();

			// URLEncoder applies form encoding, so a space in a username or client id becomes "+"
			// in the path.
			Request request = new Request.Builder().url(SECURITY_SERVICES_URL + "/api/security/user/"
					+ URLEncoder.encode(username, "UTF-8") + "/service/" + URLEncoder.encode(clientId, "UTF-8"))
					.build();
			Call call = client.newCall(request);

			try (Response response = call.execute()) {
				// Non-2xx responses and missing bodies are skipped without logging, so the token
				// then carries no groups claim at all.
				if (response.isSuccessful() && response.body() != null) {
					String body = response.body().string();
					token.getOtherClaims().put("groups", extractGroups(body));
				}
			}
		} catch (Exception e) {
			logger.error("Error getting Segittur groups", e);
		}
	}

	/**
	 * Expects a JSON array of objects, each with a roles array of strings. For example,
	 * [{"roles":["a"," b "]},{"roles":["b",""]}] gives ["a","b"]. Non-text, blank and repeated
	 * roles are dropped, and the order in which roles are first seen is kept.
	 */
	private List<String> extractGroups(String body) {
		Set<String> groups = new LinkedHashSet<>();
		try {
			JsonNode root = MAPPER.readTree(body);
			// A body that parses but is not an array yields an empty list, which setClaim still
			// stores as an empty groups claim.
			if (root != null && root.isArray()) {
				for (JsonNode item : root) {
					JsonNode rolesNode = item.get("roles");
					if (rolesNode != null && rolesNode.isArray()) {
						for (JsonNode roleNode : rolesNode) {
							if (roleNode != null && roleNode.isTextual()) {
								String role = roleNode.asText().trim();
								if (!role.isEmpty()) {
									groups.add(role);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Parse errors are logged, and any roles collected before the failure are still
			// returned.
			logger.error("Error flattening groups from Segittur response", e);
		}
		return new ArrayList<>(groups);
	}
}

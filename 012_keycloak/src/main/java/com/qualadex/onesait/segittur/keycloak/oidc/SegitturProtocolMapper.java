/*
 * Keycloak OIDC protocol mapper that copies the external security service's answer for the current
 * user and client into a configurable token claim. It can also add the client id under a service
 * claim. transformAccessToken writes the service claim first, then calls setClaim if the
 * include-in-access-token switch is on; the base class also calls setClaim for ID tokens and
 * userinfo. setClaim fetches the data synchronously and passes the raw response body to Keycloak's
 * mapClaim helper, so the configured claim name and JSON type decide where and how it lands.
 * Errors are logged and never abort token issuance.
 */
package com.qualadex.onesait.segittur.keycloak.oidc;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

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

public class SegitturProtocolMapper extends AbstractOIDCProtocolMapper
		implements OIDCAccessTokenMapper, OIDCIDTokenMapper, UserInfoTokenMapper {

	public static final String PROVIDER_ID = "oidc-custom-protocol-mapper-segittur";

	private static final List<ProviderConfigProperty> configProperties = new ArrayList<>();

	private final OkHttpClient client = new OkHttpClient();
	private static final Logger logger = Logger.getLogger(SegitturProtocolMapper.class);
	/**
	 * Read once at class load; a local default address is used when the variable is unset.
	 */
	private static final String SECURITY_SERVICES_URL = System.getenv("SECURITY_SERVICES_URL")==null?"http://localhost:8086/security-services":System.getenv("SECURITY_SERVICES_URL");
	
	/**
	 * These are config keys stored in each mapper model, so renaming one loses the values already
	 * saved under the old key.
	 */
	private static final String INCLUDE_SERVICE_NAME="INCLUDE_SERVICE_NAME";
	private static final String SERVICE_NAME_ATT="SERVICE_NAME_ATT";
	private static final String SERVICE_NAME_ATT_DEFAULT="service";
	static {
		// The standard claim-name and JSON-type fields decide how mapClaim stores the service
		// response in setClaim.
		OIDCAttributeMapperHelper.addJsonTypeConfig(configProperties);
		OIDCAttributeMapperHelper.addTokenClaimNameConfig(configProperties);
		OIDCAttributeMapperHelper.addIncludeInTokensConfig(configProperties, SegitturProtocolMapper.class);
		
		ProviderConfigProperty property;
		
		property = new ProviderConfigProperty();
		property.setName(INCLUDE_SERVICE_NAME);
		property.setLabel("Include Service name in token");
		property.setType(ProviderConfigProperty.BOOLEAN_TYPE);
		property.setDefaultValue("true");
		property.setHelpText("Include Service name in token");
		configProperties.add(property);
		
		property = new ProviderConfigProperty();
		property.setName(SERVICE_NAME_ATT);
		property.setLabel("Service Claim Name");
		property.setType(ProviderConfigProperty.STRING_TYPE);
		property.setDefaultValue(SERVICE_NAME_ATT_DEFAULT);
		property.setHelpText("Service Claim Name");
		configProperties.add(property);
	}

	@Override
	public String getDisplayCategory() {
		return "Token mapper";
	}

	@Override
	public String getDisplayType() {
		return "Segittur custom claim mapper";
	}

	@Override
	public String getId() {
		return PROVIDER_ID;
	}

	@Override
	public String getHelpText() {
		return "Add Segittur security information and roles";
	}

	@Override
	public List<ProviderConfigProperty> getConfigProperties() {
		return configProperties;
	}

	@Override
	public AccessToken transformAccessToken(AccessToken token, ProtocolMapperModel mappingModel,
			KeycloakSession session, UserSessionModel userSession, ClientSessionContext clientSessionCtx) {

		// The service claim is handled before, and apart from, the include-in-access-token check.
		// It goes only into access tokens, because setClaim does not write it.
		String includeService = mappingModel.getConfig().get(INCLUDE_SERVICE_NAME);
		// Boolean.valueOf accepts "true" in any letter case. A missing key skips the claim, even
		// though the form's default value is true.
		if (includeService!=null && Boolean.valueOf(includeService)) {
			String serviceLabel = mappingModel.getConfig().get(SERVICE_NAME_ATT);
			if (serviceLabel==null)
				serviceLabel=SERVICE_NAME_ATT_DEFAULT;
			// The client id here comes from the client session, whereas setClaim reads it from the
			// Keycloak session context.
			token.getOtherClaims().put(serviceLabel, clientSessionCtx.getClientSession().getClient().getClientId());
		}

		if (OIDCAttributeMapperHelper.includeInAccessToken(mappingModel)) {
			setClaim(token, mappingModel, userSession, session, clientSessionCtx);
		}

		return token;
	}

	@Override
	protected void setClaim(IDToken token, ProtocolMapperModel mappingModel, UserSessionModel userSession,
			KeycloakSession keycloakSession, ClientSessionContext clientSessionCtx) {
		try {

			// The elapsed time covers the HTTP round trip and the mapping. It is logged only when
			// no exception is thrown.
			long time = System.currentTimeMillis();
			String clientId = keycloakSession.getContext().getClient().getClientId();
			String username = userSession.getUser().getUsername();

			Request request = new Request.Builder()
					.url(SECURITY_SERVICES_URL + "/api/security/user/" + URLEncoder.encode(username, "UTF-8") + "/service/"
							+ URLEncoder.encode(clientId, "UTF-8"))
					.build();

			final Call call = client.newCall(request);
			try (final Response response = call.execute()) {

				// On a 2xx response the whole unparsed body goes to mapClaim; any other status
				// leaves the claim unset.
				if (response.isSuccessful()) {
					OIDCAttributeMapperHelper.mapClaim(token, mappingModel, response.body().string());
				}
			}

			// debugv fills the {0} placeholder MessageFormat-style and formats the message only
			// when debug logging is enabled.
			logger.debugv("Took {0} ms to populate Segittur roles", (System.currentTimeMillis() - time));
		} catch (Exception e) {
			// Catching every exception stops an unreachable or failing service from blocking the
			// token; the token is still issued, just without the claim.
			logger.error("Error getting Segittur security info", e);
		}
	}

}

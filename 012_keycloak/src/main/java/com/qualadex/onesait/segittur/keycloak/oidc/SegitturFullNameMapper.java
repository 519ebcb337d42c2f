/*
 * Keycloak OIDC protocol mapper that reads one user attribute holding a full name and writes it
 * into tokens as separate givenName and surname claims. The static block builds the admin
 * configuration form once, adding the attribute-name field after the standard JSON type and
 * include-in-token switches. transformAccessToken adds the claims only when the
 * include-in-access-token switch is on. setClaim, which the Keycloak base class calls for ID
 * tokens and userinfo, adds them without checking that switch. Both paths go through injectNames.
 */
package com.qualadex.onesait.segittur.keycloak.oidc;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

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

public class SegitturFullNameMapper extends AbstractOIDCProtocolMapper
        implements OIDCAccessTokenMapper, OIDCIDTokenMapper, UserInfoTokenMapper {

    /**
     * Keycloak links saved mapper configurations to this class through this id, so changing it
     * detaches mappers that are already set up.
     */
    public static final String PROVIDER_ID = "oidc-fullname-claim-mapper";
    public static final String ATTRIBUTE_NAME_CONFIG = "FULL_NAME_ATTRIBUTE";

    private static final List<ProviderConfigProperty> configProperties = new ArrayList<>();

    static {
        OIDCAttributeMapperHelper.addJsonTypeConfig(configProperties);
        OIDCAttributeMapperHelper.addIncludeInTokensConfig(configProperties, SegitturFullNameMapper.class);

        ProviderConfigProperty fullNameAttr = new ProviderConfigProperty();
        fullNameAttr.setName(ATTRIBUTE_NAME_CONFIG);
        fullNameAttr.setLabel("User attribute for full name");
        fullNameAttr.setType(ProviderConfigProperty.STRING_TYPE);
        fullNameAttr.setDefaultValue("preferredUsername");
        fullNameAttr.setHelpText("Attribute name that contains the full name (e.g. 'preferredUsername').");
        configProperties.add(fullNameAttr);
    }

    @Override
    public String getDisplayCategory() {
        return "Token Mapper";
    }

    @Override
    public String getDisplayType() {
        return "Segittur Full Name Mapper";
    }

    @Override
    public String getId() {
        return PROVIDER_ID;
    }

    @Override
    public String getHelpText() {
        return "Adds 'givenName' and 'surname' claims to the token, extracted from a configured user attribute.";
    }

    @Override
    public List<ProviderConfigProperty> getConfigProperties() {
        return configProperties;
    }

    @Override
    public AccessToken transformAccessToken(AccessToken token, ProtocolMapperModel mappingModel,
            KeycloakSession session, UserSessionModel userSession,
            ClientSessionContext clientSessionCtx) {
        if (OIDCAttributeMapperHelper.includeInAccessToken(mappingModel)) {
            injectNames(token, mappingModel, userSession);
        }
        return token;
    }

    @Override
    protected void setClaim(IDToken token, ProtocolMapperModel mappingModel,
            UserSessionModel userSession, KeycloakSession session,
            ClientSessionContext clientSessionCtx) {
        injectNames(token, mappingModel, userSession);
    }

    private void injectNames(IDToken token, ProtocolMapperModel mappingModel,
            UserSessionModel userSession) {
        // The preferredUsername fallback applies only when the config key is missing. If the
        // attribute has several values, only the first one from the stream is used.
        String attrKey = mappingModel.getConfig().getOrDefault(ATTRIBUTE_NAME_CONFIG, "preferredUsername");
        Optional<String> fullNameOpt = userSession.getUser().getAttributeStream(attrKey).findFirst();

        // A user without the attribute gets neither claim; nothing is written, not even empty
        // strings.
        if (fullNameOpt.isPresent()) {
            String fullName = fullNameOpt.get().trim();
            // Without a slash the whole trimmed value fills both claims: "Ana" gives givenName
            // "Ana" and surname "Ana".
            String givenName = fullName;
            String surname = fullName;
            // A value of the form "given/surname" is split at the first slash
            if (fullName.contains("/")) {
                // The limit of 2 keeps any later slashes in the surname: "Ana / Ruiz/Gil" splits
                // into "Ana " and " Ruiz/Gil", giving givenName "Ana" and surname "Ruiz/Gil". A
                // leading slash, as in "/Gil", gives an empty givenName.
                String[] parts = fullName.split("/", 2);
                givenName = parts[0].trim();
                surname = parts.length > 1 ? parts[1].trim() : givenName;
            }
            // Claims go straight into the token's extra claims under fixed keys and replace any
            // earlier value under those keys.
            token.getOtherClaims().put("givenName", givenName);
            token.getOtherClaims().put("surname", surname);
        }
    }
}

/*
 * Reads the principal as the raw "username" value, which is null when that key is absent.
 */
package com.qualadex.onesait.segittur.security.plugin.mappers;

import java.util.Map;

public class KeycloakPrincipalExtractor {
    public static final String USERNAME = "username";

    public Object extractPrincipal(Map<String, Object> map) {
        return map.get(USERNAME);
    }

}

/*
 * Turns a claims map into Spring Security authorities by collecting every string role name found
 * in the nested entries under the "roles" key. When none are found, it falls back to one default
 * role. The mapper hook passes authorities through unchanged.
 */
package com.qualadex.onesait.segittur.security.plugin.mappers;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.authority.mapping.GrantedAuthoritiesMapper;

public class KeycloakAuthoritiesExtractor implements GrantedAuthoritiesMapper {
    public static final String AUTHORITIES = "roles";
    private static final String DEFAULT_ROLE = "TURISTA_NO_REGISTRADO";

    /**
     * Wraps the collected names in authorities in HashSet iteration order, so the list order is
     * not fixed.
     */
    public List<GrantedAuthority> extractAuthorities(Map<String, Object> map) {
        return AuthorityUtils.createAuthorityList(extractRoles(map));
    }

    // "roles" holds a list of entries, each carrying its own "roles" list of role names
    public static Set<String> extractRoles(Map<String, Object> map) {
        Set<String> roles = new HashSet<>();
        Object rolesObj = map.get(AUTHORITIES);

        // A missing or non-list value, or list items of any other shape, are skipped without
        // failing.
        if (rolesObj instanceof List<?>) {
            List<?> rolesList = (List<?>) rolesObj;

            for (Object item : rolesList) {
                if (item instanceof Map<?, ?>) {
                    Map<?, ?> roleEntry = (Map<?, ?>) item;
                    Object rolesArray = roleEntry.get("roles");

                    if (rolesArray instanceof List) {
                        for (Object role : (List<?>) rolesArray) {
                            if (role instanceof String) {
                                roles.add((String) role);
                            }
                        }
                    }
                }
            }
        }

        // Example: {"roles": []}, or no "roles" key at all, yields only the default role, so the
        // result is never empty.
        if (roles.isEmpty()) {
            roles.add(DEFAULT_ROLE);
        }

        return roles;
    }

    /**
     * Returns the given collection itself, adding nothing and renaming nothing.
     */
    @Override
    public Collection<? extends GrantedAuthority> mapAuthorities(Collection<? extends GrantedAuthority> authorities) {
        return authorities;
    }
}

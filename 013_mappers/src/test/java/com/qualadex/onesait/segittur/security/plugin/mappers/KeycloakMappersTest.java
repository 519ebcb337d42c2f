package com.qualadex.onesait.segittur.security.plugin.mappers;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.security.core.authority.AuthorityUtils;

class KeycloakMappersTest {

	@Test
	void mapsLookupAnswerToAuthoritiesAndPrincipal() {
		Map<String, Object> claims = Map.of("username", "ana",
				"roles", List.of(Map.of("roles", List.of("ADMIN")),
						Map.of("destination", "D1", "roles", List.of("GESTOR_DESTINO"))));
		assertThat(AuthorityUtils.authorityListToSet(new KeycloakAuthoritiesExtractor().extractAuthorities(claims)))
				.containsExactlyInAnyOrder("ADMIN", "GESTOR_DESTINO");
		assertThat(new KeycloakPrincipalExtractor().extractPrincipal(claims)).isEqualTo("ana");
	}

	@Test
	void skipsMalformedEntriesAndCollapsesDuplicates() {
		Map<String, Object> claims = Map.of("roles", Arrays.asList("ADMIN", null, Map.of("roles", "ADMIN"),
				Map.of("service", "S1"), Map.of("roles", Arrays.asList("A", 7, null, "A")), Map.of("roles", List.of("A"))));
		assertThat(KeycloakAuthoritiesExtractor.extractRoles(claims)).containsExactly("A");
	}

	@Test
	void missingOrEmptyRoleDataGivesDefaultRole() {
		assertThat(KeycloakAuthoritiesExtractor.extractRoles(new HashMap<>())).containsExactly("TURISTA_NO_REGISTRADO");
		assertThat(KeycloakAuthoritiesExtractor.extractRoles(Map.of("roles", "ADMIN"))).containsExactly("TURISTA_NO_REGISTRADO");
		assertThat(KeycloakAuthoritiesExtractor.extractRoles(Map.of("roles", List.of(Map.of("roles", List.of())))))
				.containsExactly("TURISTA_NO_REGISTRADO");
		assertThat(new KeycloakPrincipalExtractor().extractPrincipal(Map.of())).isNull();
	}
}

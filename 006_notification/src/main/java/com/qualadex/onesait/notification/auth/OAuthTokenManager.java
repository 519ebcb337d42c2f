/*
 * Gets an OAuth access token from a configured endpoint using form parameters and caches it in
 * memory together with its expiry. getToken returns the cached token and calls fetchNewToken when
 * none is held yet or the token is within a minute of expiring. fetchNewToken posts the form,
 * stores the new token and expiry, and throws when the response has no body.
 */
package com.qualadex.onesait.notification.auth;

import java.time.Instant;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClient;

@Component
@RequiredArgsConstructor
public class OAuthTokenManager {

    private final RestClient restClient;
    private Instant tokenExpirationTime;
    private String token;

    @Value("${spring.mail.oauth.client_id}")
    private String clientId;

    @Value("${spring.mail.oauth.client_secret}")
    private String clientSecret;

    @Value("${spring.mail.oauth.grant_type}")
    private String grantType;

    @Value("${spring.mail.oauth.scope}")
    private String scope;

    @Value("${spring.mail.oauth.url}")
    private String url;

    /**
     * Synchronized so that concurrent callers share one check-and-refresh. The null test on token
     * comes first, so the unset expiry is never read before the first fetch.
     */
    public synchronized String getToken() {
        // Refresh one minute before the cached token expires
        if (token == null || Instant.now().isAfter(tokenExpirationTime.minusSeconds(60))) {
            fetchNewToken();
        }
        return token;
    }

    public void fetchNewToken() {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("client_id", clientId);
        form.add("client_secret", clientSecret);
        form.add("grant_type", grantType);
        form.add("scope", scope);

        OAuthTokenResponse tokenResponse = restClient.post()
                        .uri(url)
                        .contentType(MediaType.APPLICATION_FORM_URLENCODED)
                        .body(form)
                        .retrieve()
                        .body(OAuthTokenResponse.class);

        if (tokenResponse != null) {
            // Expiry is counted from when the response arrives: expires_in 3600 gives now plus
            // 3600 seconds, and getToken refreshes after 3540.
            tokenExpirationTime = Instant.now().plusSeconds(tokenResponse.getExpiresIn());
            token = tokenResponse.getAccessToken();
        } else {
            throw new RuntimeException("Failed to fetch OAuth access token: response body is null");
        }
    }


}

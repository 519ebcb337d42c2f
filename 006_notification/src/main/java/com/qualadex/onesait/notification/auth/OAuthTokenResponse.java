/*
 * Holds the token endpoint's JSON reply, mapping its snake_case fields onto Java properties;
 * expires_in is in seconds.
 */
package com.qualadex.onesait.notification.auth;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
class OAuthTokenResponse {
    @JsonProperty("access_token")
    private String accessToken;

    @JsonProperty("expires_in")
    private int expiresIn;

    @JsonProperty("token_type")
    private String tokenType;
}

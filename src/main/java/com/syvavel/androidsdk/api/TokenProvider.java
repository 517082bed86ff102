package com.syvavel.androidsdk.api;

/**
 * Holds the caller's tokens. The service reads the access token on every request; the
 * TokenAuthenticator stores the pair that a refresh answers.
 */
public interface TokenProvider {

    String getAccessToken();

    String getRefreshToken();

    void setAccessToken(String accessToken);

    void setRefreshToken(String refreshToken);
}

/*
 * OkHttp calls authenticate when a response is 401. It asks a separate SyvavelService, built by
 * Builder from the given base URL and client, for new tokens. It writes them into the shared
 * TokenProvider and returns a copy of the failed request for OkHttp to send.
 */
package com.syvavel.androidsdk.api;

import com.syvavel.androidsdk.om.Token;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Answers a 401 by renewing the access token through POST auth/refresh, then sends the request
 * again once with the new token. With no refresh token, or when the retried request is refused
 * too, the 401 goes back to the caller.
 */
public class TokenAuthenticator implements Authenticator {

    private final SyvavelService mService;
    private final TokenProvider mTokenProvider;

    private TokenAuthenticator(SyvavelService service, TokenProvider tokenProvider) {
        mService = service;
        mTokenProvider = tokenProvider;
    }

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        // A non-null prior response means this 401 answers a request that was already retried, so
        // returning null ends the chain instead of refreshing forever.
        if (response.priorResponse() != null || mTokenProvider == null || mTokenProvider.getRefreshToken() == null) {
            return null;
        }
        // The refresh runs synchronously on the thread that got the 401, and a network failure
        // throws IOException out to that call.
        retrofit2.Response<Token> refresh = mService.refreshToken(new SyvavelService.RefreshTokenRequestBuilder()
                .setRefreshToken(mTokenProvider.getRefreshToken())
                .build()).execute();
        Token token = refresh.body();
        if (!refresh.isSuccessful() || token == null || token.getAccessToken() == null) {
            return null;
        }
        mTokenProvider.setAccessToken(token.getAccessToken());
        // When the refresh answers no new refresh token, the stored one is kept.
        if (token.getRefreshToken() != null) {
            mTokenProvider.setRefreshToken(token.getRefreshToken());
        }
        // header() replaces any Authorization value the request already had.
        return response.request().newBuilder()
                .header("Authorization", "Bearer " + token.getAccessToken())
                .build();
    }

    public static class Builder {

        private String mBaseUrl;
        private OkHttpClient mHttpClient;
        private TokenProvider mTokenProvider;

        public Builder setBaseUrl(String baseUrl) {
            mBaseUrl = baseUrl;
            return this;
        }

        public Builder setHttpClient(OkHttpClient httpClient) {
            mHttpClient = httpClient;
            return this;
        }

        public Builder setTokenProvider(TokenProvider tokenProvider) {
            mTokenProvider = tokenProvider;
            return this;
        }

        /**
         * Retrofit rejects a null base URL, so setBaseUrl must be called before build.
         */
        public TokenAuthenticator build() {
            SyvavelService service = new Retrofit.Builder()
                    .baseUrl(mBaseUrl)
                    .client(mHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(SyvavelService.class);
            return new TokenAuthenticator(service, mTokenProvider);
        }
    }
}

/*
 * Builds a Retrofit proxy for SyvavelService on an OkHttp client. build() registers an interceptor
 * that sets JSON, language, client-identity and bearer headers on each request. It then attaches a
 * TokenAuthenticator that shares the normalized base URL and token provider, and creates the
 * service with a Gson converter and the optional call adapter factory.
 */
package com.syvavel.androidsdk.api;

import android.content.Context;
import android.os.Build;

import com.syvavel.androidsdk.om.ClientType;
import com.syvavel.androidsdk.utils.Utils;

import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.CallAdapter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds a SyvavelService. Most settings are read once when build() runs. mTokenProvider is the
 * exception: the interceptor reads it on every request.
 */
public class SyvavelServiceBuilder {

    private static final String TAG = "RequestBuilder";

    private String mVersion;
    private String mBaseUrl;
    private TokenProvider mTokenProvider;
    private OkHttpClient.Builder mOKHttpClientBuilder;
    private CallAdapter.Factory mCallAdapterFactory;

    public SyvavelService build(Context context) {
        // A caller-supplied builder is changed in place, and each further build() call adds
        // another interceptor to it.
        OkHttpClient.Builder builder = mOKHttpClientBuilder != null ? mOKHttpClientBuilder : new OkHttpClient.Builder();

        // Any non-null version is used unchanged; the default applies only to null.
        final String version = this.mVersion != null ? this.mVersion : "1.0.86";

        builder.addInterceptor(chain -> {
            String clientType;
            String deviceType;
            // TV is tested before tablet, so a device that passes both checks counts as TV; every
            // other device reports as a phone with device type MOBILE.
            if (Utils.isTVDevice(context)) {
                clientType = ClientType.TV.getValue();
                deviceType = "TV";
            } else if (Utils.isTabletDevice(context)) {
                clientType = ClientType.TABLET.getValue();
                deviceType = "TABLET";
            } else {
                clientType = ClientType.PHONE.getValue();
                deviceType = "MOBILE";
            }

            String model = Build.MODEL;
            String manufacturer = Build.MANUFACTURER;
            String brand = Build.BRAND;
            // Underscores become hyphens, e.g. brand "Acme_X", manufacturer "Acme" and model "M_1"
            // give "Acme-X/Acme/M-1", which keeps the slash as the only separator.
            String deviceName = String.format("%s/%s/%s", brand.replaceAll("_", "-"), manufacturer.replaceAll("_", "-"), model.replaceAll("_", "-"));

            Request original = chain.request();
            // header() overwrites values the request already carries. With version 1.0.86 on API
            // 30, a phone sends "Syvavel/5.0.0 " followed by the phone client type and "/1.0.86
            // (Android;MOBILE;30;Acme-X/Acme/M-1)".
            Request.Builder requestBuilder = original.newBuilder()
                    .header("Content-Type", "application/json")
                    .header("Accept-Language", Locale.getDefault().toLanguageTag())
                    .header("X-Blk-User-Agent", String.format(Locale.US, "Syvavel/5.0.0 %s/%s (Android;%s;%d;%s)",
                            clientType, version, deviceType, Build.VERSION.SDK_INT, deviceName));

            // A null provider or a null token leaves the Authorization header off.
            String accessToken = mTokenProvider == null ? null : mTokenProvider.getAccessToken();
            if (accessToken != null) {
                requestBuilder = requestBuilder.header("Authorization", "Bearer " + accessToken);
            }
            return chain.proceed(requestBuilder.build());
        });


        String baseUrl = this.mBaseUrl != null ? this.mBaseUrl : "https://api.syvavel.com/api/v1/";
        baseUrl = (baseUrl.endsWith("/")) ? baseUrl : baseUrl + "/";
        // The authenticator's client is built before authenticator() runs, so it has this
        // interceptor but no authenticator of its own. Later setTokenProvider calls don't reach
        // the authenticator.
        builder.authenticator(new TokenAuthenticator.Builder()
                .setBaseUrl(baseUrl)
                .setHttpClient(builder.build())
                .setTokenProvider(mTokenProvider)
                .build());

        // The second builder.build() here yields a client that includes the authenticator.
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(builder.build())
                .addConverterFactory(GsonConverterFactory.create());
        if (mCallAdapterFactory != null) {
            retrofitBuilder.addCallAdapterFactory(mCallAdapterFactory);
        }

        Retrofit restAdapter = retrofitBuilder.build();
        return restAdapter.create(SyvavelService.class);
    }

    public SyvavelServiceBuilder setAccessToken(final String accessToken) {
        // Wraps a fixed token with no refresh token, and both setters drop their argument.
        mTokenProvider = new TokenProvider() {
            @Override
            public String getAccessToken() {
                return accessToken;
            }

            @Override
            public String getRefreshToken() {
                return null;
            }

            @Override
            public void setAccessToken(String accessToken) {

            }

            @Override
            public void setRefreshToken(String refreshToken) {

            }
        };
        return this;
    }

    public SyvavelServiceBuilder setTokenProvider(TokenProvider tokenProvider) {
        mTokenProvider = tokenProvider;
        return this;
    }

    public SyvavelServiceBuilder setBaseURL(String baseUrl) {
        mBaseUrl = baseUrl;
        return this;
    }

    public SyvavelServiceBuilder setOKHttpClientBuilder(OkHttpClient.Builder builder) {
        mOKHttpClientBuilder = builder;
        return this;
    }

    public SyvavelServiceBuilder setVersion(String version) {
        mVersion = version;
        return this;
    }

    public SyvavelServiceBuilder addCallAdapterFactory(CallAdapter.Factory callAdapterFactory) {
        mCallAdapterFactory = callAdapterFactory;
        return this;
    }

}

/*
 * Builds a Retrofit proxy for BnService on an OkHttp client. build() adds one interceptor that
 * sets JSON, language and client-identity headers plus the optional brand and token headers. It
 * then attaches a TokenAuthenticator that shares the base URL and token provider, and gives the
 * finished client to Retrofit with a Gson converter. The setters only store fields for build() or
 * the interceptor to read.
 */
package com.syvavel.androidsdk.api;

import android.content.Context;
import android.os.Build;

import com.syvavel.androidsdk.model.enums.ClientType;
import com.syvavel.androidsdk.utils.Utils;

import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.CallAdapter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Assembles a BnService the same way as SyvavelServiceBuilder, plus optional X-Blk-Brand and
 * X-Authorization headers. The interceptor reads isTim, mTokenTim and mTokenProvider on every
 * request, so changing them after build() still changes the headers of later calls.
 */
public class BnServiceBuilder {

    private static final String TAG = "RequestBuilder";

    private String mVersion;
    private String mBaseUrl;
    private TokenProvider mTokenProvider;
    private OkHttpClient.Builder mOKHttpClientBuilder;
    private CallAdapter.Factory mCallAdapterFactory;
    private boolean isTim;
    private String mTokenTim;

    public BnService build(Context context) {
        // A caller-supplied builder is changed in place, and each further build() call adds
        // another interceptor to it.
        OkHttpClient.Builder builder = mOKHttpClientBuilder != null ? mOKHttpClientBuilder : new OkHttpClient.Builder();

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
            // give "Acme-X/Acme/M-1", so slashes alone separate the three parts.
            String deviceName = String.format("%s/%s/%s", brand.replaceAll("_", "-"), manufacturer.replaceAll("_", "-"), model.replaceAll("_", "-"));

            Request original = chain.request();
            // header() replaces any value the request already had for these names. Locale.US keeps
            // the SDK number in ASCII digits, e.g. "(Android;MOBILE;30;Acme-X/Acme/M-1)" on API
            // 30.
            Request.Builder requestBuilder = original.newBuilder()
                    .header("Content-Type", "application/json")
                    .header("Accept-Language", Locale.getDefault().toLanguageTag())
                    .header("X-Blk-User-Agent", String.format(Locale.US, "Syvavel/5.0.0 %s/%s (Android;%s;%d;%s)",
                            clientType, version, deviceType, Build.VERSION.SDK_INT, deviceName));

            if (isTim) {
                requestBuilder.header("X-Blk-Brand", "tim");
            }

            // A null provider or a null token adds no Authorization header.
            String accessToken = mTokenProvider == null ? null : mTokenProvider.getAccessToken();
            if (accessToken != null) {
                requestBuilder = requestBuilder.header("Authorization", "Bearer " + mTokenProvider.getAccessToken());
            }

            if (mTokenTim != null) {
                requestBuilder = requestBuilder.header("X-Authorization", mTokenTim);
            }

            return chain.proceed(requestBuilder.build());
        });


        String baseUrl = this.mBaseUrl != null ? this.mBaseUrl : "https://api.syvavel.com/api/v1/";
        baseUrl = (baseUrl.endsWith("/")) ? baseUrl : baseUrl + "/";
        // The authenticator's client is built before authenticator() runs, so it has the header
        // interceptor but no authenticator of its own. The provider it gets is the one held now,
        // and a later setTokenProvider won't replace it.
        builder.authenticator(new TokenAuthenticator.Builder()
                .setBaseUrl(baseUrl)
                .setHttpClient(builder.build())
                .setTokenProvider(mTokenProvider)
                .build());

        // This second build() yields a client that includes the authenticator set just above.
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(builder.build())
                .addConverterFactory(GsonConverterFactory.create());
        if (mCallAdapterFactory != null) {
            retrofitBuilder.addCallAdapterFactory(mCallAdapterFactory);
        }

        Retrofit restAdapter = retrofitBuilder.build();
        return restAdapter.create(BnService.class);
    }

    public BnServiceBuilder setAccessToken(final String accessToken) {
        // Wraps one fixed token with no refresh token, and both setters drop their argument, so
        // nothing stored here changes.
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

    public BnServiceBuilder setTokenProvider(TokenProvider tokenProvider) {
        mTokenProvider = tokenProvider;
        return this;
    }

    public BnServiceBuilder setBaseURL(String baseUrl) {
        mBaseUrl = baseUrl;
        return this;
    }

    public BnServiceBuilder setOKHttpClientBuilder(OkHttpClient.Builder builder) {
        mOKHttpClientBuilder = builder;
        return this;
    }

    public BnServiceBuilder setVersion(String version) {
        mVersion = version;
        return this;
    }

    /**
     * This method and setTokenTim return void, so they can't be chained like the other setters.
     */
    public void setTim(boolean tim) {
        isTim = tim;
    }

    public void setTokenTim(String tokenTim) {
        this.mTokenTim = tokenTim;
    }

    public BnServiceBuilder addCallAdapterFactory(CallAdapter.Factory callAdapterFactory) {
        mCallAdapterFactory = callAdapterFactory;
        return this;
    }

}

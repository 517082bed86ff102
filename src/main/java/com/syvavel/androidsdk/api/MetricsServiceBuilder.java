/*
 * Builds a Retrofit MetricsService whose OkHttp client adds JSON, language, client-identity and
 * time-based token headers to every outgoing request. The setters only store optional overrides.
 * build reads them, falls back to defaults for the version, base URL and client builder, installs
 * one interceptor and creates the service. The access token is read from its field each time a
 * request runs, while the version is fixed when build runs.
 */
package com.syvavel.androidsdk.api;

import android.content.Context;
import android.os.Build;

import com.syvavel.androidsdk.om.ClientType;
import com.syvavel.androidsdk.utils.Crypto;
import com.syvavel.androidsdk.utils.Utils;

import java.util.Date;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MetricsServiceBuilder {

    private static final String TAG = "MetricsServiceBuilder";

    private String mAccessToken;
    private String mBaseUrl;
    private OkHttpClient.Builder mOKHttpClientBuilder;
    private String mVersion;


    /**
     * When a builder was supplied, that same builder is mutated, so each call to build adds one
     * more interceptor to it.
     */
    public MetricsService build(Context context) {
        OkHttpClient.Builder okHttpClientBuilder = mOKHttpClientBuilder;
        if (null == okHttpClientBuilder) okHttpClientBuilder = new OkHttpClient.Builder();

        // Captured once per build, so a later setVersion does not change services already built.
        final String version = mVersion == null ? "1.0.86" : mVersion;

        okHttpClientBuilder.addInterceptor(chain -> {
            String clientType;
            String deviceCategory;

            // TV is tested before tablet, so a device that matches both is reported as TV.
            if (Utils.isTVDevice(context)) {
                clientType = ClientType.TV.getValue();
                deviceCategory = "TV";
            } else if (Utils.isTabletDevice(context)) {
                clientType = ClientType.TABLET.getValue();
                deviceCategory = "TABLET";
            } else {
                clientType = ClientType.PHONE.getValue();
                deviceCategory = "MOBILE";
            }

            // Each part has underscores turned into hyphens before the parts are joined with
            // slashes; brand "a_b", manufacturer "m" and model "x_1" give "a-b/m/x-1".
            String deviceBrand = String.format("%s/%s/%s", Build.BRAND.replaceAll("_", "-"), Build.MANUFACTURER.replaceAll("_", "-"), Build.MODEL.replaceAll("_", "-"));

            Request.Builder builder = chain.request().newBuilder()
                    .header("Content-Type", "application/json")
                    .header("Accept-Language", Locale.getDefault().toLanguageTag())
                    .header("X-Blk-User-Agent", String.format(Locale.US, "Syvavel/5.0.0 %s/%s (Android;%s;%d;%s)",
                            clientType, version, deviceCategory, Build.VERSION.SDK_INT, deviceBrand));

            // Read from the field on every request, so calling setAccessToken after build still
            // affects later requests; a null token sends no Authorization header.
            if (mAccessToken != null) {
                builder = builder.header("Authorization", "Bearer " + mAccessToken);
            }

            // Whole seconds since the epoch, e.g. 12345678 ms becomes "12345"; the header value is
            // that string followed directly by Crypto.encrypt of the same string.
            String t = "" + (new Date().getTime() / 1000);
            builder.header("X-Blk-Secure-Token", String.format("%s%s", t, Crypto.encrypt(t)));

            return chain.proceed(builder.build());
        });

        String baseUrl = mBaseUrl != null ? mBaseUrl : "https://metrics.example/";
        // Retrofit rejects a base URL whose path lacks a trailing slash, so one is appended when
        // missing.
        if (!baseUrl.endsWith("/")) baseUrl += "/";

        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClientBuilder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(MetricsService.class);
    }

    public MetricsServiceBuilder setAccessToken(String accessToken) {
        mAccessToken = accessToken;
        return this;
    }

    public MetricsServiceBuilder setBaseURL(String url) {
        mBaseUrl = url;
        return this;
    }

    public MetricsServiceBuilder setOKHttpClientBuilder(OkHttpClient.Builder builder){
        mOKHttpClientBuilder = builder;
        return this;
    }

    public MetricsServiceBuilder setVersion(String version) {
        mVersion = version;
        return this;
    }

}

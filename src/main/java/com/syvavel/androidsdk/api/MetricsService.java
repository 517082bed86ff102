package com.syvavel.androidsdk.api;

import com.syvavel.androidsdk.om.metrics.StreamMetrics;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Retrofit endpoint of the metrics server, relative to the base URL from MetricsServiceBuilder.
 */
public interface MetricsService {

    @POST("streams/{streamId}/metrics")
    Call<Void> postMetrics(@Path("streamId") String streamId, @Body StreamMetrics streamMetrics);
}

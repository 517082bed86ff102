/*
 * Declares the service's HTTP endpoints as a Retrofit interface, together with the request and
 * response types that Gson converts to and from JSON. Each method returns a Call run against the
 * builder's base URL. The paths have no leading slash, so they resolve under that URL's path
 * instead of the host root. Gson writes body fields under their @SerializedName keys and leaves
 * out null fields. As members of an interface, the nested classes are implicitly public and
 * static.
 */
package com.syvavel.androidsdk.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.syvavel.androidsdk.om.FamilyTokenContainer;
import com.syvavel.androidsdk.om.GameResponse;
import com.syvavel.androidsdk.om.MenuResponse;
import com.syvavel.androidsdk.om.Page;
import com.syvavel.androidsdk.om.ProfilesContainer;
import com.syvavel.androidsdk.om.StreamData;
import com.syvavel.androidsdk.om.Token;
import com.syvavel.androidsdk.om.UserTokenContainer;
import com.syvavel.androidsdk.om.config.Config;
import com.syvavel.androidsdk.utils.Logger;
import com.syvavel.androidsdk.utils.VideoUtils;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface SyvavelService {

    @GET("config")
    Call<Config> getConfig();

    @POST("auth/token")
    Call<FamilyTokenContainer> login(@Body LoginRequest loginRequest);

    @POST("auth/refresh")
    Call<Token> refreshToken(@Body RefreshTokenRequest refreshTokenRequest);

    @GET("family")
    Call<ProfilesContainer> listProfiles();

    @POST("family/token")
    Call<UserTokenContainer> getUserToken(@Body ProfileTokenRequest profileTokenRequest);

    @GET("home/menu")
    Call<MenuResponse> getMenu();

    /**
     * Primitive offset and limit are always sent, e.g. offset 20 and limit 10 append
     * ?offset=20&limit=10.
     */
    @GET("home")
    Call<PageResponse> getHome(@Query("offset") int offset, @Query("limit") int limit);

    /**
     * Retrofit URL-encodes pageId into the path and throws IllegalArgumentException if it is null.
     */
    @GET("pages/{pageId}")
    Call<PageResponse> getPage(@Path("pageId") String pageId, @Query("offset") int offset, @Query("limit") int limit);

    /**
     * A null mode drops the mode parameter from the URL; otherwise GameQueryMode.toString() gives
     * its value.
     */
    @GET("games/{gameId}")
    Call<GameResponse> getGame(@Path("gameId") String gameId, @Query("mode") GameQueryMode mode);

    @POST("games/{gameId}/start")
    @Streaming
    Call<StreamData> launchGame(@Path("gameId") String gameId, @Body LaunchGameRequest launchGameRequest);

    /**
     * Void calls discard the response body, so only the HTTP status tells whether the call
     * succeeded.
     */
    @POST("streams/{streamId}/cancel")
    Call<Void> cancelGame(@Path("streamId") String streamId);

    @POST("streams/{streamId}/stopped")
    Call<Void> stopGame(@Path("streamId") String streamId, @Body StopPlayingRequest stopPlayingRequest);

    @POST("streams/{streamId}/playing")
    Call<Void> streamPlaying(@Path("streamId") String streamId, @Body StreamPlayingRequest streamPlayingRequest);

    @Streaming
    @GET("streams/{streamId}")
    Call<StreamData> getStream(@Path("streamId") String streamId);

    @POST("streams/{streamId}/gamepad")
    @Streaming
    Call<Void> addGamepad(@Path("streamId") String streamId, @Body AddGamepadRequest request);

    /**
     * Adding a favorite posts the game id in a body, while removing and checking one carry it in
     * the path.
     */
    @POST("me/favorites")
    Call<Void> addToFavorite(@Body AddFavoriteRequest request);

    @DELETE("me/favorites/{gameId}")
    Call<Void> removeFromFavorite(@Path("gameId") String gameId);

    @GET("me/favorites/{gameId}")
    Call<IsFavoriteResponse> isGameFavorite(@Path("gameId") String gameId);

    /**
     * Gson reads these package-private fields directly, so no getters are needed.
     */
    class LoginRequest {

        @SerializedName("username")
        String username;
        @SerializedName("password")
        String password;

        public LoginRequest(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }

    /**
     * Both fields are sent as strings, and a null pin is omitted from the JSON.
     */
    class ProfileTokenRequest {

        @SerializedName("profileId")
        String profileId;
        @SerializedName("pin")
        String pin;

        public ProfileTokenRequest(String profileId, String pin) {
            this.profileId = profileId;
            this.pin = pin;
        }
    }

    class RefreshTokenRequest {

        @SerializedName("refreshToken")
        String refreshToken;

        /**
         * Because this constructor is private, code outside this interface can get a
         * RefreshTokenRequest only from RefreshTokenRequestBuilder.
         */
        private RefreshTokenRequest(String refreshToken) {
            this.refreshToken = refreshToken;
        }
    }

    class RefreshTokenRequestBuilder {

        String refreshToken;

        public RefreshTokenRequestBuilder setRefreshToken(String refreshToken) {
            this.refreshToken = refreshToken;
            return this;
        }

        /**
         * An unset refresh token stays null and is omitted, which gives the body {}.
         */
        public RefreshTokenRequest build() {
            return new RefreshTokenRequest(refreshToken);
        }
    }

    class LaunchGameRequest {

        @SerializedName("videoInfo")
        List<Map<String, Object>> videoInfo;
        @SerializedName("client")
        LaunchGameRequestClient client;

        private LaunchGameRequest(LaunchGameRequestClient client) {
            this.client = client;
        }

        /**
         * Returns this so build() can chain it onto the new request.
         */
        public LaunchGameRequest setVideoInfo(List<Map<String, Object>> videoInfo) {
            this.videoInfo = videoInfo;
            return this;
        }
    }

    class LaunchGameRequestClient {

        @SerializedName("bearer")
        String bearer;
        @SerializedName("id")
        String id;
        @SerializedName("protocol")
        String protocol;

        private LaunchGameRequestClient(String bearer, String id, String protocol) {
            this.bearer = bearer;
            this.id = id;
            this.protocol = protocol;
        }
    }

    /**
     * The network bearer is captured when this builder is constructed, not when build() runs, so
     * reusing the builder after a network change sends the old bearer.
     */
    class LaunchGameRequestBuilder {

        @SerializedName("bearer")
        String bearer;
        @SerializedName("id")
        String id;
        @SerializedName("protocol")
        String protocol;

        public LaunchGameRequestBuilder(Context context) {
            NetworkInfo networkInfo = Connectivity.getNetworkInfo(context);
            // Without network info, bearer stays null and is omitted. A connected mobile network
            // gives e.g. "mobile(LTE)" for subtype LTE. Any other network, including a mobile one
            // that is not connected, sends its type name, such as "WIFI".
            if (networkInfo != null) {
                if (networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    bearer = String.format("mobile(%s)", networkInfo.getSubtypeName());
                } else {
                    bearer = networkInfo.getTypeName();
                }
            }
            // This is the default unless protocol() overrides it; id has no default and is omitted
            // if never set.
            protocol = "auto";
        }

        public LaunchGameRequestBuilder id(String id) {
            this.id = id;
            return this;
        }

        public LaunchGameRequestBuilder protocol(String protocol) {
            this.protocol = protocol;
            return this;
        }

        /**
         * Each call queries the hardware video info anew through VideoUtils, whose logger forwards
         * every message to android.util.Log with the same tag, level and throwable.
         */
        public LaunchGameRequest build() {
            return new LaunchGameRequest(new LaunchGameRequestClient(bearer, id, protocol))
                    .setVideoInfo(VideoUtils.getHWVideoInfo(new Logger() {
                        @Override
                        public void d(String tag, String message) {
                            Log.d(tag, message);
                        }

                        @Override
                        public void d(String tag, String message, Throwable e) {
                            Log.d(tag, message, e);
                        }

                        @Override
                        public void i(String tag, String message) {
                            Log.i(tag, message);
                        }

                        @Override
                        public void i(String tag, String message, Throwable e) {
                            Log.i(tag, message, e);
                        }

                        @Override
                        public void w(String tag, String message) {
                            Log.w(tag, message);
                        }

                        @Override
                        public void w(String tag, String message, Throwable e) {
                            Log.w(tag, message, e);
                        }

                        @Override
                        public void e(String tag, String message, Throwable e) {
                            Log.e(tag, message, e);
                        }
                    }));
        }
    }

    enum GameQueryMode {
        @SerializedName("base")
        BASE,
        @SerializedName("small")
        SMALL,
        @SerializedName("full")
        FULL;

        // Retrofit writes a @Query value with toString(), not through Gson: send the wire name.
        @Override
        public String toString() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * userExit is a primitive boolean and is always present in the JSON; a null msg or errMsg is
     * left out.
     */
    class StopPlayingRequest {

        @SerializedName("userExit")
        boolean mUserExit;
        @SerializedName("msg")
        String msg;
        @SerializedName("errMsg")
        String errMsg;

        public StopPlayingRequest(boolean userExit, String msg, String errMsg) {
            this.mUserExit = userExit;
            this.msg = msg;
            this.errMsg = errMsg;
        }
    }

    class StreamPlayingRequest {

        @SerializedName("protocol")
        String protocol;

        public StreamPlayingRequest(String protocol) {
            this.protocol = protocol;
        }

        public String getProtocol() {
            return protocol;
        }

        public void setProtocol(String protocol) {
            this.protocol = protocol;
        }
    }

    /**
     * Nests the gamepad fields under one key, giving
     * {"gamepad":{"name":...,"productId":...,"vendorId":...}}; the product and vendor ids go out
     * as JSON strings.
     */
    class AddGamepadRequest {

        @SerializedName(value = "gamepad")
        AddGamepadRequestGamepadObject gamepad;

        private AddGamepadRequest(AddGamepadRequestGamepadObject gamepad) {
            this.gamepad = gamepad;
        }
    }

    class AddGamepadRequestGamepadObject {

        @SerializedName(value = "name")
        String name;
        @SerializedName(value = "productId")
        String productId;
        @SerializedName(value = "vendorId")
        String vendorId;

        private AddGamepadRequestGamepadObject(String name, String productId, String vendorId) {
            this.name = name;
            this.productId = productId;
            this.vendorId = vendorId;
        }
    }

    /**
     * build() copies the current values into a new request, so setter calls after it don't change
     * a request already built; unset fields are omitted.
     */
    class AddGamepadRequestBuilder {

        @SerializedName(value = "name")
        String name;
        @SerializedName(value = "productId")
        String productId;
        @SerializedName(value = "vendorId")
        String vendorId;

        public String getName() {
            return name;
        }

        public AddGamepadRequestBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public String getProductId() {
            return productId;
        }

        public AddGamepadRequestBuilder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public String getVendorId() {
            return vendorId;
        }

        public AddGamepadRequestBuilder setVendorId(String vendorId) {
            this.vendorId = vendorId;
            return this;
        }

        public AddGamepadRequest build() {
            return new AddGamepadRequest(new AddGamepadRequestGamepadObject(name, productId, vendorId));
        }
    }

    class AddFavoriteRequest {

        @SerializedName("gameId")
        String gameId;

        private AddFavoriteRequest(String gameId) {
            this.gameId = gameId;
        }

        /**
         * Since the AddFavoriteRequest constructor is private, this builder is the only way to
         * create one outside this interface.
         */
        public static class Builder {

            private String mGameId;

            public String getGameId() {
                return mGameId;
            }

            public Builder setGameId(String gameId) {
                mGameId = gameId;
                return this;
            }

            public AddFavoriteRequest build() {
                return new AddFavoriteRequest(mGameId);
            }
        }
    }

    /**
     * Serializable lets the response be stored with Java serialization. Gson uses the no-arg
     * constructor, so isFavorite stays false when the JSON lacks that key.
     */
    class IsFavoriteResponse implements Serializable {

        @SerializedName("isFavorite")
        private boolean isFavorite;

        public IsFavoriteResponse(){}

        public IsFavoriteResponse(boolean isFavorite) {
            this.isFavorite = isFavorite;
        }

        public boolean isFavorite() {
            return isFavorite;
        }

        public void setFavorite(boolean favorite) {
            isFavorite = favorite;
        }
    }

    /**
     * Gson fills page through the no-arg constructor, and getPage() returns null when the JSON has
     * no page key.
     */
    class PageResponse implements Serializable {

        @SerializedName("page")
        private Page page;

        public PageResponse(){}

        public PageResponse(Page page) {
            this.page = page;
        }

        public Page getPage() {
            return page;
        }

        public void setPage(Page page) {
            this.page = page;
        }
    }
}

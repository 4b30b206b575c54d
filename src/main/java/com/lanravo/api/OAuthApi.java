package com.lanravo.api;

import com.lanravo.model.User;

import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * The game-authenticated calls (Authorization: Basic base64("gameId:")): the OAuth token endpoint,
 * account creation and password resets.
 */
public interface OAuthApi {

    /**
     * Password grant {grant_type=password, username, password, scope} or refresh grant
     * {grant_type=refresh_token, refresh_token, scope, username}.
     */
    @FormUrlEncoded
    @POST("/v1/oauth/token")
    void token(@FieldMap Map<String, String> fields, Callback<Grant> callback);

    /** Synchronous form of {@link #token(Map, Callback)}; throws RetrofitError on failure. */
    @FormUrlEncoded
    @POST("/v1/oauth/token")
    Grant token(@FieldMap Map<String, String> fields);

    /** Creates an account; without a username the server names it. */
    @POST("/v1/users")
    void createUser(@Body UserApi.UserPatch user, Callback<User> callback);

    /**
     * The reply is passed on as a raw Response because no body is parsed.
     */
    @POST("/v1/password_resets")
    void resetPassword(@Body UserApi.ResetData resetData, Callback<Response> callback);

    /** The tokens of a signed-in user (snake_case JSON: access_token, refresh_token). */
    class Grant {
        /**
         * Filled from the JSON key access_token.
         */
        public String accessToken;
        /**
         * Kept so that refreshAuth can get a new grant when the access token is no longer usable.
         */
        public String refreshToken;
    }
}

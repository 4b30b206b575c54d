package com.lanravo.api;

import com.lanravo.model.CognitoIdentity;
import com.lanravo.model.Heartbeat;
import com.lanravo.model.SupportTicket;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;

import java.math.BigDecimal;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.mime.TypedFile;

/**
 * Calls made as the signed-in user (Authorization: Bearer); user ids are the server's ids.
 */
public interface UserApi {

    /** The signed-in user. */
    @GET("/v1/user")
    void getUser(Callback<User> callback);

    /**
     * Any user by server id, not just the signed-in one.
     */
    @GET("/v1/users/{id}")
    void getUser(@Path("id") String userId, Callback<User> callback);

    /** Changes the username (once) and/or the password (old_password required). */
    @PATCH("/v1/users/{id}")
    void updateUser(@Path("id") String userId, @Body UserPatch user, Callback<User> callback);

    @Multipart
    @PUT("/v1/users/{id}/avatar")
    void setAvatar(@Path("id") String userId, @Part("avatar") TypedFile avatar, Callback<User> callback);

    @GET("/v1/users/{id}/profile")
    void getUserProfile(@Path("id") String userId, Callback<UserProfile> callback);

    /**
     * Posts an empty object as the body (see DummyRequest).
     */
    @POST("/v1/users/{id}/checkin")
    void userCheckin(@Path("id") String userId, @Body DummyRequest request, Callback<Response> callback);

    /** The match this device was invited to before install; empty when there is none. */
    @GET("/v1/user/deferred_friend_tournament")
    void getUserDeferredFriendTournament(Callback<DeferredTournamentResponse> callback);

    @POST("/v1/users/{id}/support_tickets")
    void sendSupportTicket(@Path("id") String userId, @Body SupportTicket ticket, Callback<SupportTicket> callback);

    @GET("/v1/users/{id}/support_tickets")
    void getSupportTickets(@Path("id") String userId, Callback<SupportTicket[]> callback);

    /**
     * All three ids go into the path. The score and time go in the body.
     */
    @POST("/v1/users/{user_id}/matches/{match_id}/players/{player_id}/heartbeats")
    void createHeartbeatScore(@Path("user_id") String userId, @Path("match_id") String matchId,
                              @Path("player_id") String playerId, @Body HeartbeatScore score,
                              Callback<Heartbeat> callback);

    /** Synchronous: called from the analytics credentials refresh, off the main thread. */
    @GET("/v1/users/{id}/identity")
    CognitoIdentity[] getUserIdentity(@Path("id") String userId);

    // Score reporting (ReportScoreManager) and push tokens. The match
    // answers are kept as maps: they are handed on as the match results.
    @POST("/v1/matches/{id}/score")
    void reportScore(@Path("id") String matchId, @Body ScoreReport report, Callback<HashMap> callback);

    @POST("/v1/matches/{id}/abort")
    void abortMatch(@Path("id") String matchId, @Body AbortReport report, Callback<HashMap> callback);

    @GET("/v1/matches/{id}")
    void getMatch(@Path("id") String matchId, Callback<HashMap> callback);

    @POST("/v1/users/{id}/push_tokens")
    void registerPushToken(@Path("id") String userId, @Body PushToken token, Callback<Response> callback);

    class ScoreReport {
        /**
         * BigDecimal keeps the reported score exact instead of rounding it through a double.
         */
        public BigDecimal score;
    }

    class AbortReport {
        public String abortType;
    }

    class PushToken {
        public String token;
        public String deviceId;
        public String platform;
    }

    /** Body of account creation and user updates; unset fields are left out of the JSON. */
    class UserPatch {
        /**
         * Left null for a field that should not change. Per the class comment, a null field is
         * left out of the JSON.
         */
        public String username;
        public String password;
        /**
         * The field name is the JSON key itself, so a rename changes the request.
         */
        public String old_password;
    }

    class ResetData {
        /**
         * Sent under the key email_or_username. The field accepts either an email or a username.
         */
        public String email_or_username;
    }

    class HeartbeatScore {
        public BigDecimal score;
        public String reportedAt;
    }

    /** An empty JSON object body. */
    class DummyRequest {
    }

    class DeferredTournamentResponse {
        /**
         * When there is no deferred match, the response is empty, so these fields stay null. Check
         * for null before use.
         */
        public String match_code;
        public String match_id;
    }
}

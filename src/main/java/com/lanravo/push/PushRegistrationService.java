package com.lanravo.push;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.UserApi;
import com.lanravo.model.User;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Registers this device's push token for the signed-in user
 * ({@code POST /v1/users/{id}/push_tokens}), so the server can reach the player. Nothing is sent
 * while push is turned off, no user is signed in, or the SDK is not set up.
 */
public class PushRegistrationService {
    private static final String TAG = "PushRegistrationService";

    private PushRegistrationService() {
    }

    /** Registers the app's current Firebase token (none when the app has no Firebase set up). */
    public static void register(final Context context) {
        // getInstance() throws IllegalStateException when the app has no default Firebase app.
        try {
            // The token arrives asynchronously, and the two-argument register then makes its own
            // checks.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(result -> register(context, result.getToken()))
                    .addOnFailureListener(e -> ContraUtils.log(TAG, "w", e, "No push token"));
        } catch (IllegalStateException e) {
            ContraUtils.log(TAG, "w", e, "Firebase is not set up in this app: no push token");
        }
    }

    public static void register(Context context, String token) {
        User user = LanravoUserPreferences.instance(context).getUser();
        // Checked on every call, so a token that arrives before sign-in is dropped, not queued.
        if (!LanravoPreferences.instance(context).isPushEnabled() || user == null
                || LanravoApplicationDelegate.getComponent() == null) {
            ContraUtils.log(TAG, "d", "Push token not registered: push off, no user or SDK not set up");
            return;
        }
        UserApi.PushToken body = new UserApi.PushToken();
        body.token = token;
        body.deviceId = LanravoApplicationDelegate.getDeviceUtils().getDeviceId();
        body.platform = "android";
        LanravoApplicationDelegate.getApiClient().user().registerPushToken(user.getId(), body, new Callback<Response>() {
            @Override
            public void success(Response ignored, Response response) {
                ContraUtils.log(TAG, "d", "Push token registered for user " + user.getId());
            }

            @Override
            public void failure(RetrofitError error) {
                // Failures are only logged; nothing here retries.
                ContraUtils.log(TAG, "e", error, "Push token registration failed");
            }
        });
    }
}

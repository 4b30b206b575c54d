/*
 * Builds and holds the Retrofit clients for the backend and keeps their auth headers in step with
 * the stored OAuth grant. apiSetup must run first. It creates the preference and database handles
 * and an OAuth adapter that sends Basic credentials built from the game id. It also creates a main
 * adapter whose header is a Bearer token from the grant, or the same Basic fallback. Login, user
 * creation and token refresh go through OAuthUpdateCallback, which stores the new grant and
 * rebuilds the main header.
 */
package com.lanravo.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;

import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.model.User;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.tracking.TrackManager;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.Fingerprint;
import com.lanravo.util.LocationUtils;
import com.lanravo.util.RandomHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.SkillzError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class ApiCommon {
    public static class CompletionCallback {
        public void complete() {}
        public void error(Exception error) {}
    }

    private static final int SC_UNAUTHORIZED = 401;
    private static final int SC_BAD_REQUEST = 400;
    private static final String TAG = "API_COMMON";
    private static final String BEARER = "Bearer %s";
    private static final String BASIC = "Basic %s";

    @Inject
    Context mContext;
    @Inject
    DeviceUtils mDeviceUtils;
    @Inject
    LocationUtils mLocationUtils;

    private LanravoUserPreferences mPrefs = null;
    private LanravoDBHelper mData = null;
    private RestAdapter mRestAdapter = null;
    private UserApi mUserApi = null;
    private PaymentApi mPaymentApi = null;
    private OAuthApi mOAuthApi = null;
    private LanravoApi mLanravoApi = null;
    private LanravoPreferences prefGlobal = null;
    private LanravoInterceptor mOAuthInterceptor;
    private LanravoInterceptor mLanravoInterceptor;

    /**
     * A single permit, so at most one token refresh runs at a time and other callers block until
     * it ends.
     */
    private final Semaphore sRefreshTokenLock = new Semaphore(1);
    private AccountAuthController mAuthController = null;
    /**
     * Set at the end of apiSetup. It is null until the first setup, and after that it is the
     * instance set up most recently.
     */
    private static ApiCommon mApiCommon;

    /**
     * The client type passed to apiSetup selects the LanravoClient setup call and whether the user
     * API or the payment API is created.
     */
    static final int DEFAULT_CLIENT_TYPE = 0;
    static final int TRANSACTION_CLIENT_TYPE = 1;

    void apiSetup(int clientType) {
        // Interceptors are created once per instance, so a repeated setup reconfigures the same
        // objects that the adapters built earlier still use.
        if (mOAuthInterceptor == null && mLanravoInterceptor == null) {
            mOAuthInterceptor = new LanravoInterceptor();
            mLanravoInterceptor = (LanravoInterceptor) new LanravoInterceptor.Creator().create();
        }

        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setConverter(new GsonConverter(Lanravo.GSON))
                .setLog(new RestAdapter.Log() {
                    @Override
                    public void log(String message) {
                        ContraUtils.log(TAG,
                                "d", message);
                    }
                });

        prefGlobal = LanravoPreferences.instance(mContext);
        mPrefs = LanravoUserPreferences.instance(mContext);
        mData = LanravoDBHelper.getInstance(mContext);
        // Falls back to the application delegate when injection left this field null.
        mDeviceUtils = mDeviceUtils == null ? LanravoApplicationDelegate.getDeviceUtils() : mDeviceUtils;

        if (clientType == DEFAULT_CLIENT_TYPE) {
            LanravoClient.setup(builder, prefGlobal, mContext);
        } else {
            LanravoClient.setupTransactions(builder, prefGlobal, mContext);
        }

        // The Basic credentials are the game id as user name with an empty password: game id abc
        // becomes abc:, which is encoded without line wraps as YWJjOg== and gives the header Basic
        // YWJjOg==.
        String gameId = prefGlobal.getGameId();
        String formattedGameId = String.format("%s:", gameId);
        String encodedCredentials = Base64.encodeToString(formattedGameId.getBytes(), Base64.NO_WRAP);
        mOAuthInterceptor.setAuthHeader(String.format(BASIC, encodedCredentials));
        mLanravoInterceptor.setAuthHeader(createAuthHeader());

        mOAuthInterceptor.setGameId(gameId);
        // The location header is set only when a last location is known; otherwise any earlier
        // value stays on the reused interceptor.
        String location = mLocationUtils.getLastLocation();
        if (location != null) {
            mOAuthInterceptor.setLocation(location);
        }
        mOAuthInterceptor.setDeviceId(mDeviceUtils.getDeviceId());

        // For this one game id a fixed fingerprint is sent as primary and the computed one as
        // alternate. Every other game id gets the computed fingerprint as primary.
        if (gameId.equals("1410")) {
            mOAuthInterceptor
                    .setFingerPrint("$android$v0$c5078baa876402b27b6ae0bd024ae9d64585c951");
            mOAuthInterceptor.setAltFingerPrint(Fingerprint.fingerprint(mContext));
        } else {
            mOAuthInterceptor.setFingerPrint(Fingerprint.fingerprint(mContext));
        }
        mOAuthInterceptor.setMACAddress(mDeviceUtils.getMACAddress());
        mOAuthInterceptor.setAcceptLanguage(mPrefs.getAcceptLanguage());

        builder.setRequestInterceptor(mOAuthInterceptor);
        // Built with the OAuth interceptor before the retry policy and the Lanravo interceptor are
        // set, so OAuth calls get neither.
        mOAuthApi = builder.build().create(OAuthApi.class); // OAuth doesn't have a Bearer header

        LanravoClient.setClientRetry(builder, this, prefGlobal);

        builder.setRequestInterceptor(mLanravoInterceptor);
        mRestAdapter = builder.build();
        mLanravoApi = LanravoClient.getApiInstance(mRestAdapter);
        // Each setup creates only one of the user and payment APIs. The other one keeps whatever
        // it held before, which is null on a fresh instance, so user() or payment() can return
        // null.
        if (clientType == DEFAULT_CLIENT_TYPE) {
            mUserApi = LanravoClient.getUserApiInstance(mRestAdapter);
        } else {
            mPaymentApi = LanravoClient.getPaymentApiInstance(mRestAdapter);
        }

        mLanravoInterceptor.setDeviceId(mDeviceUtils.getDeviceId());

        if (gameId.equals("1410")) {
            mLanravoInterceptor
                    .setFingerPrint("$android$v0$c5078baa876402b27b6ae0bd024ae9d64585c951");
            mLanravoInterceptor.setAltFingerPrint(Fingerprint.fingerprint(mContext));
        } else {
            mLanravoInterceptor.setFingerPrint(Fingerprint.fingerprint(mContext));
        }
        mLanravoInterceptor.setAcceptLanguage(mPrefs.getAcceptLanguage());
        mLanravoInterceptor.setMACAddress(mDeviceUtils.getMACAddress());
        mLanravoInterceptor.setApiCommon(this);
        mLanravoInterceptor.setPackageId(mContext.getPackageName());

        mAuthController = AccountAuthController.getInstance(mContext);
        mApiCommon = this;
    }

    public static ApiCommon getInstance() {
        return mApiCommon;
    }

    protected void initPref() {
        mPrefs.initLanravoPref();
    }

    /**
     * Does nothing before apiSetup. For a logged-in user the header is rebuilt from the stored
     * grant. Otherwise a refresh is tried if a refresh token exists, and that blocks the caller
     * until it ends.
     */
    public void checkAuth() {
        if (mPrefs != null) {
            if (isLoggedIn()) {
                setAuthToken();
            } else if (hasRefreshToken()) {
                refreshToken();
            }
        }
    }

    /**
     * Only the game id header changes; the auth header set in apiSetup stays as it is.
     */
    void refreshHeaders() {
        mLanravoInterceptor.setGameId(prefGlobal.getGameId());
    }

    void refreshOAuthHeaders() {
        mOAuthInterceptor.setGameId(prefGlobal.getGameId());
    }

    private void setBasicAuthToken() {
        String gameId = prefGlobal.getGameId();
        String formattedGameId = String.format("%s:", gameId);
        String encodedCredentials = Base64.encodeToString(formattedGameId.getBytes(), Base64.NO_WRAP);
        mOAuthInterceptor.setAuthHeader(String.format(BASIC, encodedCredentials));
    }

    private void setAuthToken() {
        mLanravoInterceptor.setAuthHeader(createAuthHeader());
    }

    /**
     * With a stored grant this gives Bearer and the access token, so token t1 gives Bearer t1.
     * Without a grant it gives the same Basic game id header that the OAuth client uses.
     */
    private String createAuthHeader() {
        OAuthApi.Grant grant = prefGlobal.getGrant();
        if (grant == null) {
            String formattedGameId = String.format("%s:", prefGlobal.getGameId());
            String encodedCredentials = Base64.encodeToString(formattedGameId.getBytes(), Base64.NO_WRAP);
            return String.format(BASIC, encodedCredentials);
        }
        return String.format(BEARER, grant.accessToken);
    }

    String getAuthHeader() {
        return mLanravoInterceptor.getAuthHeader();
    }

    /**
     * Creates an account with a random temporary password over the OAuth client, after resetting
     * its Basic header to the current game id. On success the user, the password and a device
     * account are stored, then login runs with that password and reports to the callback. A
     * creation failure goes straight to the callback.
     */
    public void createUserAndLogIn(final LanravoCallback callback, final FragmentActivity activity) {
        setBasicAuthToken();
        final UserApi.UserPatch data = new UserApi.UserPatch();
        data.password = RandomHelper.generateTempPassword();
        mOAuthApi.createUser(data, new LanravoCallback<User>(activity) {
            @Override
            public void success(User user) {
                TrackManager.initTracker(activity.getApplicationContext());
                TrackManager.sendIdentityLinkEvent(user.getId());

                mPrefs.updateUser(user);
                mPrefs.setGeneratedPassword(data.password);
                mAuthController.addAccount(user, data.password);

                login(user.getUsername(), data.password, callback);
            }

            @Override
            public void failure(SkillzError error) {
                callback.failure(error);
            }
        });
    }

    public void login(String username, String password, LanravoCallback callback) {
        login(username, password, callback, false);
    }

    /**
     * Sends a password grant asynchronously on the OAuth client. With verifyOnly set, a 400 or 401
     * reply keeps the stored grant, so credentials can be checked without ending the current
     * session.
     */
    public void login(String username, String password, LanravoCallback callback, boolean verifyOnly) {
        Map<String, String> data = new HashMap<>();
        data.put("grant_type", "password");
        data.put("username", username);
        data.put("password", password);
        data.put("scope", "sdk");

        oauth().token(data, new OAuthUpdateCallback(this, callback, verifyOnly));
    }

    /**
     * Blocking: the token call runs on a new thread that this thread joins. Returns at once if
     * there is no current user id, no username or no stored grant.
     */
    public void refreshToken() {
        if (prefGlobal.getCurrentUserId() == null || mPrefs.getUsername() == null) {
            return;
        }
        if (sRefreshTokenLock.tryAcquire()) {
            OAuthApi.Grant old = prefGlobal.getGrant();
            if (old == null) {
                // Releases the lock before returning so that later refreshes are not locked out.
                sRefreshTokenLock.release();
                return;
            }
            final Map<String, String> data = new HashMap<>();
            data.put("grant_type", "refresh_token");
            data.put("refresh_token", old.refreshToken);
            data.put("scope", "sdk");
            data.put("username", mPrefs.getUsername());

            final ApiCommon apiClient = this;

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        OAuthApi.Grant grant = oauth().token(data);
                        OAuthUpdateCallback callback = new OAuthUpdateCallback(apiClient);
                        // No user callback is set here, so success only stores the grant and
                        // rebuilds the Bearer header.
                        callback.success(grant, null);
                    } catch (Exception error) {
                        if (error instanceof RetrofitError) {
                            RetrofitError err = (RetrofitError) error;
                            OAuthUpdateCallback callback = new OAuthUpdateCallback(apiClient);
                            callback.failure(err);
                        }
                    }
                }
            });

            t.start();

            try {
                t.join();
            } catch (InterruptedException e) {
                ContraUtils.log(getClass().getSimpleName(), "e", e, "Could not refresh token");
            } finally {
                sRefreshTokenLock.release();
            }
        } else {
            // Another refresh is running; wait for it to finish
            sRefreshTokenLock.acquireUninterruptibly();
            // Gives the permit straight back, so a waiting caller returns once the running refresh
            // ends and does not start one of its own.
            sRefreshTokenLock.release();
        }
    }

    public boolean isLoggedIn() {
        return mPrefs.isLoggedIn();
    }

    public boolean hasRefreshToken() {
        OAuthApi.Grant grant = prefGlobal.getGrant();
        return grant != null && grant.refreshToken != null;
    }

    public void deleteMatch(String matchId) {
        mData.deleteMatch(matchId);
    }

    public UserApi user() {
        return mUserApi;
    }

    public PaymentApi payment() {
        return mPaymentApi;
    }

    public OAuthApi oauth() {
        return mOAuthApi;
    }

    public LanravoApi api() {
        return mLanravoApi;
    }

    /**
     * Applies the result of a token call. Success stores the grant with the current time and
     * switches the main header to it, and failure may clear the grant. In both cases a supplied
     * callback is told.
     */
    private class OAuthUpdateCallback implements Callback<OAuthApi.Grant> {
        private ApiCommon client;
        private LanravoCallback callback;
        private boolean verifyOnly;

        OAuthUpdateCallback(ApiCommon client) {
            this.client = client;
        }

        OAuthUpdateCallback(ApiCommon client, LanravoCallback callback) {
            this.client = client;
            this.callback = callback;
        }

        OAuthUpdateCallback(ApiCommon client, LanravoCallback callback, boolean verifyOnly) {
            this.client = client;
            this.callback = callback;
            this.verifyOnly = verifyOnly;
        }

        @Override
        public void success(OAuthApi.Grant grant, Response response) {
            client.prefGlobal.updateGrant(grant, System.currentTimeMillis());
            client.setAuthToken();
            if (callback != null) {
                // The callback receives the raw Retrofit response, not the grant.
                callback.success(response);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            // A failure with no response, such as a network error, keeps the grant, and so does
            // any status other than 400 or 401.
            if (error.getResponse() != null
                && (error.getResponse().getStatus() == SC_UNAUTHORIZED
                || error.getResponse().getStatus() == SC_BAD_REQUEST)
                && !verifyOnly) {
                prefGlobal.clearGrant();
            }
            if (callback != null) {
                callback.failure(error);
            }
        }
    }
}

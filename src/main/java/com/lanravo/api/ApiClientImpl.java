package com.lanravo.api;

import com.lanravo.LanravoApplicationDelegate;

import javax.inject.Inject;

/**
 * The game-server client ({@link ApiCommon} on the game URL) that owns the payment client.
 * The payment client is set up first: both share the static "last set up" references (the
 * interceptor's ApiCommon, {@link ApiCommon#getInstance()}, React Native's OkHttp client), and
 * token refreshes and logins must go to the game server.
 */
public class ApiClientImpl extends ApiCommon implements ApiClient {

    @Inject
    ApiTransactions mApiTransactions;

    private ApiClient.Component mComponent;

    @Override
    public void inject(LanravoApplicationDelegate.AppComponent component, ApiClient self) {
        mComponent = component.apiClientBuilder()
                .apiClient(self)
                .clientModule(new ApiClient.ClientModule())
                .build();
        // mApiTransactions stays null until this runs, so init() and every call that builds
        // clients must come after inject().
        mComponent.inject(this);
    }

    @Override
    public void init() {
        setUpClients();
        initPref();
    }

    /** Uses the stored grant, or refreshes it when only a refresh token is left. */
    @Override
    public void refreshAuth() {
        checkAuth();
    }

    /** Rebuilds the adapters, which capture the server URL when they are built. */
    @Override
    public void refreshServerUrl() {
        setUpClients();
    }

    private void setUpClients() {
        // The payment client goes first so that this client's apiSetup runs last and leaves the
        // shared static references on the game server.
        mApiTransactions.init();
        apiSetup(DEFAULT_CLIENT_TYPE);
        // Runs after apiSetup, so the headers are applied to the adapters that were just rebuilt.
        refreshHeaders();
        refreshOAuthHeaders();
    }

    @Override
    public ApiTransactions transactions() {
        return mApiTransactions;
    }
}

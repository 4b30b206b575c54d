package com.lanravo.api;

import javax.inject.Inject;

/**
 * The payment client: an ApiCommon whose adapters point at the payment URL and which exposes
 * {@link #payment()} instead of {@link #user()}. Its fields are injected after construction.
 */
public class ApiTransactions extends ApiCommon {

    @Inject
    ApiTransactions() {
    }

    /**
     * Called from ApiClientImpl.setUpClients before the game client's own apiSetup.
     */
    void init() {
        apiSetup(TRANSACTION_CLIENT_TYPE);
    }
}

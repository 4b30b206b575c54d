package com.lanravo.sso.LanravoAccount;

/** An account stored on this device, named by its username. */
public class LanravoAccount {
    private final String mName;

    /**
     * Holds the name only; the password stays with AccountAuthController.
     */
    public LanravoAccount(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}

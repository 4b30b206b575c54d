package com.lanravo.model;

/**
 * The signed-in Lanravo user, as the server returns it. Field names map to snake_case JSON keys
 * through Lanravo.GSON (zBalance is "z_balance").
 */
public class User {
    /**
     * The id used in API paths, such as the push token registration.
     */
    private String id;
    private String username;
    private String avatarUrl;
    private String flagUrl;
    private boolean emailVerified;
    private boolean canUpdateUsername;
    /**
     * Has a setter but no getter in this class.
     */
    private double cashBalance;
    /**
     * An int, because Z is counted in whole units, unlike the double cashBalance.
     */
    private int zBalance;
    // The side menu's badge counts
    private int unclaimedTrophies;
    private int unreadSupportMessages;

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getFlagUrl() {
        return flagUrl;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public boolean getCanUpdateUsername() {
        return canUpdateUsername;
    }

    public int getZBalance() {
        return zBalance;
    }

    public int getUnclaimedTrophies() {
        return unclaimedTrophies;
    }

    public int getUnreadSupportMessages() {
        return unreadSupportMessages;
    }

    /**
     * Changes only this object; nothing here tells the server.
     */
    public void setZBalance(int zBalance) {
        this.zBalance = zBalance;
    }

    public void setCashBalance(double cashBalance) {
        this.cashBalance = cashBalance;
    }

    @Override
    public String toString() {
        // Logged by callers, so it names the account but leaves out balances.
        return "User{id=" + id + ", username=" + username + ", emailVerified=" + emailVerified + "}";
    }
}

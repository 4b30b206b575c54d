package com.lanravo.sso;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanravo.model.User;
import com.lanravo.sso.LanravoAccount.LanravoAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts signed in on this device with their passwords, most recent first, so a player can
 * sign in again or switch accounts. Kept in their own preferences file, which log out does not
 * clear.
 */
public class AccountAuthController {
    private static final String PREFS_NAME = "lanravo_accounts";
    private static final String ACCOUNTS = "accounts";
    private static final Gson GSON = new Gson();

    /**
     * Created once with the application context, so it does not hold an activity.
     */
    private static AccountAuthController sInstance;

    private final SharedPreferences mPrefs;
    private List<StoredAccount> mAccounts;

    private static class StoredAccount {
        String name;
        String password;

        StoredAccount(String name, String password) {
            this.name = name;
            this.password = password;
        }
    }

    private AccountAuthController(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        load();
    }

    public static synchronized AccountAuthController getInstance(Context context) {
        return getInstance(context, false);
    }

    /** With reload, the accounts are read again from storage. */
    public static synchronized AccountAuthController getInstance(Context context, boolean reload) {
        if (sInstance == null) {
            sInstance = new AccountAuthController(context.getApplicationContext());
        } else if (reload) {
            // Replaces the in-memory list with the stored one; saved changes are kept because
            // apply updates the preferences in memory at once.
            sInstance.load();
        }
        return sInstance;
    }

    private void load() {
        // With nothing stored, Gson gives null, which becomes an empty list. The JSON keys are
        // StoredAccount's field names, so renaming those fields loses the stored accounts.
        List<StoredAccount> accounts = GSON.fromJson(mPrefs.getString(ACCOUNTS, null),
                new TypeToken<ArrayList<StoredAccount>>() {}.getType());
        mAccounts = accounts == null ? new ArrayList<StoredAccount>() : accounts;
    }

    private void save() {
        mPrefs.edit().putString(ACCOUNTS, GSON.toJson(mAccounts)).apply();
    }

    @Nullable
    private StoredAccount find(String name) {
        for (StoredAccount account : mAccounts) {
            if (account.name != null && account.name.equalsIgnoreCase(name)) {
                return account;
            }
        }
        return null;
    }

    /** Stores the user's account (replacing one of the same name) as the most recent. */
    public synchronized void addAccount(User user, String password) {
        // Because find ignores case, "Bob" replaces "bob"; the newest account goes to index 0.
        mAccounts.remove(find(user.getUsername()));
        mAccounts.add(0, new StoredAccount(user.getUsername(), password));
        save();
    }

    public synchronized int getAccountCount() {
        return mAccounts.size();
    }

    /**
     * Copies in stored order, most recent first, and carries names only.
     */
    public synchronized List<LanravoAccount> getLanravoAccounts() {
        List<LanravoAccount> accounts = new ArrayList<>();
        for (StoredAccount account : mAccounts) {
            accounts.add(new LanravoAccount(account.name));
        }
        return accounts;
    }

    /** The stored password of the account, or null when there is no such account. */
    @Nullable
    public synchronized String getUserCredential(String accountName) {
        StoredAccount account = find(accountName);
        return account == null ? null : account.password;
    }

    /**
     * Does nothing when no account has the old name.
     */
    public synchronized void updateUserName(String oldName, String newName) {
        StoredAccount account = find(oldName);
        if (account != null) {
            account.name = newName;
            save();
        }
    }

    public synchronized void updateAccountPassword(String accountName, String newPassword) {
        StoredAccount account = find(accountName);
        if (account != null) {
            account.password = newPassword;
            save();
        }
    }
}

/*
 * Supplies the Cognito developer-authenticated identity ID and token by fetching them from the
 * game API for the stored user. getIdentityId and getToken fetch only while their value is null.
 * refresh clears the token, fetches again and hands the result to update. Only the first identity
 * the API returns is used; a null or empty response leaves the previous identity ID and token in
 * place.
 */
package com.lanravo.tracking;

import android.content.Context;
import android.os.AsyncTask;

import com.amazonaws.auth.AWSAbstractCognitoDeveloperIdentityProvider;
import com.amazonaws.regions.Regions;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.model.CognitoIdentity;
import com.lanravo.storage.LanravoUserPreferences;

public class LanravoIdentityProvider  extends AWSAbstractCognitoDeveloperIdentityProvider {

    private String identityPoolId;
    private static final String developerProvider = "lanravo";
    private CognitoIdentity cognitoIdentity;
    private Context context;
    private AsyncTask task;

    public LanravoIdentityProvider(
            Context context, String accountId, String identityPoolId, Regions region) {
        super(accountId, identityPoolId, region);
        this.context = context;
        this.identityPoolId = identityPoolId;
    }

    @Override
    public String refresh() {
        // The token is cleared first, so if the fetch returns nothing, refresh returns null and
        // passes a null token to update.
        setToken(null);
        fetchUserCredentials();
        update(identityId, token);
        return token;
    }

    private void fetchUserCredentials() {
        // A stored user must exist, because its ID is read without a check.
        CognitoIdentity[] cognitoIdentities = LanravoApplicationDelegate.getApiClient().user().
                getUserIdentity(LanravoUserPreferences.instance(context).getUser().getId());
        if(cognitoIdentities != null && cognitoIdentities.length > 0) {
            cognitoIdentity = cognitoIdentities[0];
            identityId = cognitoIdentity.getId();
            token = cognitoIdentity.getToken();
        }
    }

    @Override
    public String getIdentityId() {
        if(identityId == null) {
            // If the fetch returns nothing, this still returns null, and the next call tries
            // again.
            fetchUserCredentials();
        }
        return identityId;
    }

    @Override
    public String getToken() {
        if(token == null) {
            fetchUserCredentials();
        }
        return token;
    }

    @Override
    public String getIdentityPoolId() {
        return identityPoolId;
    }

    @Override
    public String getProviderName() {
        return developerProvider;
    }
}

package com.lanravo.model;

/** An analytics identity of the user: its identity id and the token that signs it in. */
public class CognitoIdentity {
    private String id;
    private String token;

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }
}

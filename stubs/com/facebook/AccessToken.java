// Stand-in for the Facebook SDK, a sign-in service that needs a Facebook app id and Facebook itself.
package com.facebook;

public class AccessToken {

    private final String mToken;
    private final String mUserId;

    public AccessToken(String token, String userId) {
        mToken = token;
        mUserId = userId;
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }
}

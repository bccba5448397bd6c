// Stand-in for the Facebook SDK, a sign-in service that needs a Facebook app id and Facebook itself.
package com.facebook;

public class AccessToken {

    private final String mUserId;

    public AccessToken(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }
}

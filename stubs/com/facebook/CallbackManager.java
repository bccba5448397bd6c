// Stand-in for the Facebook SDK, a sign-in service that needs a Facebook app id and Facebook itself.
// It turns the result of the login that LoginButton asked the Facebook app for into a call of the
// registered callback: RESULT_OK with the extras "access_token" and "user_id" is a success,
// RESULT_CANCELED a cancel, anything else an error (extra "error").
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

public class CallbackManager {

    public static final int LOGIN_REQUEST_CODE = 0xFB;

    private FacebookCallback<LoginResult> mLoginCallback;

    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
        mLoginCallback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || mLoginCallback == null) {
            return false;
        }
        String token = data != null ? data.getStringExtra("access_token") : null;
        if (resultCode == Activity.RESULT_CANCELED) {
            mLoginCallback.onCancel();
        } else if (resultCode == Activity.RESULT_OK && token != null) {
            AccessToken accessToken = new AccessToken(data.getStringExtra("user_id"));
            mLoginCallback.onSuccess(new LoginResult(accessToken));
        } else {
            String error = data != null ? data.getStringExtra("error") : null;
            mLoginCallback.onError(new FacebookException(error != null ? error : "Login failed"));
        }
        return true;
    }
}

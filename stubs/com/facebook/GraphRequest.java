// Stand-in for the Facebook SDK, a sign-in service that needs a Facebook app id and Facebook itself.
// There is no Graph server here: a /me request answers, on the main thread, with only what the
// login returned, the user id.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken,
                                            GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        // The answer holds the user id alone, whatever fields are asked for.
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = new JSONObject();
                try {
                    me.put("id", mAccessToken.getUserId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mCallback.onCompleted(me, new GraphResponse());
            }
        });
    }
}

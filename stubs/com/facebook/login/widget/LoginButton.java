// Stand-in for the Facebook SDK, a sign-in service that needs a Facebook app id and Facebook itself.
// A button that keeps the click listener it is given and, on a click, asks the Facebook app for a
// login with startActivityForResult; the result reaches the CallbackManager. Without the app, the
// callback gets onError.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {

    public static final String ACTION_LOGIN = "com.facebook.katana.LOGIN";

    private OnClickListener mOnClickListener;
    private FacebookCallback<LoginResult> mCallback;
    private ArrayList<String> mPermissions = new ArrayList<String>();

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(view);
                }
                login();
            }
        });
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        mOnClickListener = listener;
    }

    public void setReadPermissions(List<String> permissions) {
        mPermissions = new ArrayList<String>(permissions);
    }

    public void registerCallback(CallbackManager callbackManager,
                                 FacebookCallback<LoginResult> callback) {
        mCallback = callback;
        callbackManager.registerLoginCallback(callback);
    }

    private void login() {
        Context context = getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        Intent intent = new Intent(ACTION_LOGIN).setPackage("com.facebook.katana")
                .putStringArrayListExtra("permissions", mPermissions);
        if (context instanceof Activity
                && intent.resolveActivity(context.getPackageManager()) != null) {
            ((Activity) context).startActivityForResult(intent, CallbackManager.LOGIN_REQUEST_CODE);
        } else if (mCallback != null) {
            mCallback.onError(new FacebookException("The Facebook app is not installed"));
        }
    }
}

// Stand-in for the Facebook SDK, a sign-in and share service that is not rebuilt here (see README).
package com.facebook.login.widget;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.Date;

/**
 * On click, starts the Facebook login screen for a result through the fragment given to
 * setFragment. A successful result carries "access_token" and "expires" (epoch milliseconds).
 */
public class LoginButton extends Button {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final int REQUEST_CODE = 1000;
    private Fragment fragment;
    private String[] readPermissions = new String[0];

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Log in with Facebook");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent login = new Intent(ACTION_LOGIN).putExtra("permissions", readPermissions);
                // Unlike the SDK's button, which falls back to its hosting activity, this throws
                // NullPointerException on click when setFragment was not called first.
                fragment.startActivityForResult(login, REQUEST_CODE);
            }
        });
    }

    public void setReadPermissions(String... permissions) {
        readPermissions = permissions;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.register(REQUEST_CODE, callback, new CallbackManager.ResultReader<LoginResult>() {
            @Override
            public LoginResult read(Intent data) {
                Date expires = new Date(data.getLongExtra("expires", 0));
                return new LoginResult(new AccessToken(data.getStringExtra("access_token"), expires));
            }
        });
    }
}

// Stand-in for the Facebook SDK, a sign-in and share service that is not rebuilt here (see README).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

/** show starts the Facebook share screen for a result, carrying the link as "link". */
public class ShareDialog {
    public static final String ACTION_SHARE = "com.facebook.SHARE";
    public static final int REQUEST_CODE = 1001;
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /** The share screen is a web page, so every content type can be shown. */
    public static boolean canShow(Class<?> contentType) {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        callbackManager.register(REQUEST_CODE, callback, new CallbackManager.ResultReader<Sharer.Result>() {
            @Override
            public Sharer.Result read(Intent data) {
                // The returned data is ignored; the SDK's Result also carries a post id, which
                // this one lacks.
                return new Sharer.Result();
            }
        });
    }

    public void show(ShareLinkContent content) {
        Intent share = new Intent(ACTION_SHARE).putExtra("link", content.getContentUrl().toString());
        activity.startActivityForResult(share, REQUEST_CODE);
    }
}

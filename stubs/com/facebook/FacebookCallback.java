// Stand-in for the Facebook SDK, a sign-in and share service that is not rebuilt here (see README).
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}

// Stand-in for the Facebook SDK, a sign-in and share service that is not rebuilt here (see README).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    /** The stand-in needs no setup: its screens are given by the run or the test. */
    public static void sdkInitialize(Context applicationContext) {
    }
}

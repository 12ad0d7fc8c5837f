/*
 * Offers one static entry point that starts a background task, which obtains a push registration
 * id and posts it as a form field to the API's devices endpoint. The header that identifies the
 * device owner is chosen when the task runs, from default shared preferences. Calling it again
 * after a token is stored therefore re-registers the same device under the account, as GcmTest
 * does.
 */
package com.seldetix.utilities;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.seldetix.BuildConfig;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.IOException;

/**
 * Registers the device for push messages and tells the server its registration id, under the
 * stored token or, without one, under the anonymous id.
 */
public class GcmServicesHelper {

    private GcmServicesHelper() {
    }

    public static void registerDevice(final Application application) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
                String token = prefs.getString("token", "");

                try {
                    // register blocks on the network, which is why this runs in doInBackground;
                    // its IOException lands in the same catch as the post's.
                    String registrationId = GoogleCloudMessaging.getInstance(application)
                            .register(BuildConfig.GCM_SENDER_ID);

                    Request.Builder request = new Request.Builder()
                            .url(BuildConfig.API_URL + "devices")
                            .post(new FormEncodingBuilder().add("registration_id", registrationId).build());
                    // An empty token selects the anonymous header; if uuid is also unset, that
                    // header's value is the empty string.
                    if (TextUtils.isEmpty(token)) {
                        request.addHeader("Seldetix-Anonymous-Id", prefs.getString("uuid", ""));
                    } else {
                        request.addHeader("Starsnapp-Token", token);
                    }

                    new OkHttpClient().newCall(request.build()).execute().body().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return null;
            }
        }.execute();
    }
}

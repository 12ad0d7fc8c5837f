/*
 * Sends the device's last known location to the server as a form POST. update() connects a
 * LocationClient with this object as both callbacks; onConnected reads the cached location and
 * hands it to SendLocationTask, which posts it from a background thread through
 * sendLocationToServer. A failed connection or a disconnect does nothing, so no request is made
 * then. The token given at construction goes into a header of every request.
 */
package com.seldetix.utilities;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.seldetix.BuildConfig;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;

public class LocationUpdate implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {
    /**
     * Replaced on each update() call and read only in onConnected, after that connect has
     * finished.
     */
    LocationClient mLocationClient;
    private Context mContext;
    private String token;

    public LocationUpdate(Context context, String token) {
        this.mContext = context;
        this.token = token;
    }

    public void update() {
        // connect() returns at once; the outcome arrives later through onConnected or
        // onConnectionFailed.
        mLocationClient = new LocationClient(mContext, this, this);
        mLocationClient.connect();
    }

    private void sendLocationToServer(Location location) {
        Log.d("LocationUpdate", "Sending update to the server");

        // A null location, for example when no fix is cached yet, sends nothing.
        if (location == null) {
            Log.d("LocationUpdate", "Location is empty");
        } else {
            try {
                OkHttpClient client = new OkHttpClient();

                // Coordinates go as String.valueOf of the doubles, so 48.1 is sent as "48.1".
                RequestBody formBody = new FormEncodingBuilder()
                        .add("latitude", String.valueOf(location.getLatitude()))
                        .add("longitude", String.valueOf(location.getLongitude()))
                        .build();

                Request request = new Request.Builder()
                        .addHeader("Starsnapp-Token", token)
                        .addHeader("Seldetix-Mobile-Android-Version", Integer.toString(BuildConfig.VERSION_CODE))
                        .url(BuildConfig.API_URL + "users/location")
                        .post(formBody)
                        .build();

                // execute() blocks until the response arrives, so this must run off the main
                // thread; the response body is closed unread, which releases the connection.
                client.newCall(request).execute().body().close();
            } catch (IOException e) {
                // An IOException is only printed; the update is not retried.
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // getLastLocation returns the cached fix and does not request a new one.
        Location location = mLocationClient.getLastLocation();
        // The post moves to an AsyncTask because the blocking network call cannot run here.
        new SendLocationTask(location).execute();
    }

    @Override
    public void onDisconnected() {

    }

    /**
     * A failed connection is not examined, so no location is sent for that update.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    private class SendLocationTask extends AsyncTask<Void, Void, Void> {
        private Location location;

        private SendLocationTask(Location location) {
            this.location = location;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs on the AsyncTask worker thread; null is returned because the result type is
            // Void.
            sendLocationToServer(location);

            return null;
        }
    }
}

// Stand-in for Google Play services' GCM client, a device service that is not rebuilt here (see README).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final GoogleCloudMessaging instance = new GoogleCloudMessaging();

    /** This device's registration id, made at the first register and kept for the process. */
    private String registrationId;

    public static GoogleCloudMessaging getInstance(Context context) {
        return instance;
    }

    /** The type of a received message, from its "message_type" extra; a plain message when absent. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (registrationId == null) {
            // Made on the device from only the first sender id, with no network call, so unlike
            // GCM this never throws IOException.
            registrationId = senderIds[0] + ":" + UUID.randomUUID();
        }
        return registrationId;
    }
}

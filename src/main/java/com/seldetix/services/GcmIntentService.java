package com.seldetix.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.seldetix.R;
import com.seldetix.activities.MainActivity;
import com.seldetix.receivers.GcmBroadcastReceiver;

/**
 * IntentService runs onHandleIntent on one worker thread, one intent at a time, so the steps below
 * never overlap with each other.
 */
public class GcmIntentService extends IntentService {

    public static final int NOTIFICATION_ID = 0;

    /**
     * Static and shared by every instance: it counts the notifications posted since the last
     * resetNotificationCount and lasts only as long as the process.
     */
    public static int mNotificationCount = 0;
    public static final String GROUP_KEY_NOTIFICATIONS = "group_key_notification";
    private NotificationManager mNotificationManager;
    public static final String TAG = "GCMIntentService";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; any other message types
             * are ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                sendNotification("Send error: " + extras.toString(), "");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                sendNotification(
                        "Deleted messages on server: " + extras.toString(),
                "");
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                // Post notification of received message.
                sendNotification(extras.getString("message"),
                        extras.getString("path"));
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(String msg, String url) {
        // Incremented before anything is built, so the first message sees 1 and is posted on its
        // own with its path; the second sees 2 and switches to the summary.
        mNotificationCount++;

        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this);
        NotificationCompat.Builder summaryBuilder =
                new NotificationCompat.Builder(this);

        Intent notifyIntent = new Intent(this, MainActivity.class);

        // With more than one message pending, a tap opens the notifications list instead of the
        // path of the latest message.
        if (mNotificationCount > 1) {
            notifyIntent.putExtra("url", "/notifications");
        } else {
            notifyIntent.putExtra("url", url);
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so a tap always carries the url from the latest call.
        PendingIntent contentIntent = PendingIntent.getActivity(this,
                0, notifyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("A new photo is on SeldeTix!")
                .setContentText(msg)
                .setContentIntent(contentIntent)
                .setGroup(GROUP_KEY_NOTIFICATIONS)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setLights(Color.WHITE,1200, 200)
                .setAutoCancel(true);

        // Example: with a count of 3 the title reads "3 new photos on SeldeTix!" and the summary
        // reads "+2 more"; only the latest msg is added as a line.
        if (mNotificationCount > 1) {
            // Several pending messages: post a group summary instead.
            summaryBuilder
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle("New Photos on StarSpott")
                    .setStyle(new NotificationCompat.InboxStyle()
                            .setBigContentTitle(mNotificationCount +
                                    " new photos on SeldeTix!")
                            .addLine(msg)
                            .setSummaryText("+" + (mNotificationCount - 1) +
                                    " more"))
                    .setGroup(GROUP_KEY_NOTIFICATIONS)
                    .setGroupSummary(true)
                    .setContentIntent(contentIntent)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setLights(Color.WHITE,1200, 200)
                    .setAutoCancel(true);
            // Both branches post under NOTIFICATION_ID, so each post replaces the previous one and
            // only one notification from this service is shown at a time.
            mNotificationManager.notify(NOTIFICATION_ID,
                    summaryBuilder.build());
        } else {
            mNotificationManager.notify(NOTIFICATION_ID,
                    builder.build());
        }
    }

    /**
     * After a reset, the next message is posted as a single notification with its own path again.
     */
    public static void resetNotificationCount() {
        mNotificationCount = 0;
    }
}

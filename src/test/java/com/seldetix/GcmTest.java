/*
 * Tests push handling under Robolectric: device registration as the server sees it, and messages
 * that pass through the receiver and GcmIntentService to a posted notification. Tests share state
 * through the static notification count, which AppTest resets before each test and one test resets
 * again between its two deliveries.
 */
package com.seldetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.seldetix.activities.MainActivity;
import com.seldetix.services.GcmIntentService;
import com.seldetix.utilities.GcmServicesHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class GcmTest extends AppTest {

    @Test
    public void registersDeviceUnderAnonymousIdElseToken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        prefs().edit().putString("uuid", "anon-1").commit();
        GcmServicesHelper.registerDevice(app);
        // The server records an anonymous registration as a value prefixed with anonymous, and a
        // token registration as the account's email.
        waitFor(() -> server.devices.containsValue("anonymous anon-1"));

        // Storing a token before the second call switches the header the helper sends, so the same
        // device is re-registered under the account.
        prefs().edit().putString("token", server.signUp("ann@example.com", "secret")).commit();
        GcmServicesHelper.registerDevice(app);
        waitFor(() -> server.devices.containsValue("ann@example.com"));
    }

    /** Sends a GCM broadcast to the app's receiver and runs the service it starts. */
    private static Notification deliver(Intent push) {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the action GCM messages arrive with; idling the main looper then runs the receiver,
        // which queues the service start read on the next line.
        app.sendBroadcast(push.setAction("com.google.android.c2dm.intent.RECEIVE"));
        shadowOf(Looper.getMainLooper()).idle();
        // The service is created and its intent handled synchronously on this thread, so the
        // notification exists when this returns.
        Robolectric.buildIntentService(GcmIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every delivery posts under the same NOTIFICATION_ID, so a later message replaces the
        // earlier notification.
        return shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID);
    }

    @Test
    public void messagesPostNotificationThenSummary() {
        Notification one = deliver(new Intent().putExtra("message", "Ann shared a photo").putExtra("path", "photos/7"));
        assertEquals("Ann shared a photo", one.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(one.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("photos/7", tap.getStringExtra("url"));

        // With the count now at 2, the second message yields a summary whose tap opens the
        // notifications page rather than photos/8.
        Notification summary = deliver(new Intent().putExtra("message", "Bob shared a photo").putExtra("path", "photos/8"));
        assertEquals("2 new photos on SeldeTix!", summary.extras.getString(Notification.EXTRA_TITLE_BIG));
        assertEquals("/notifications", shadowOf(summary.contentIntent).getSavedIntent().getStringExtra("url"));
    }

    @Test
    public void sendErrorAndDeletedMessagesNotify() {
        Notification error = deliver(new Intent().putExtra("message_type", "send_error"));
        assertTrue(error.extras.getString(Notification.EXTRA_TEXT).startsWith("Send error: "));

        // Without this reset the count left by the send error would carry into the second
        // delivery.
        GcmIntentService.resetNotificationCount();
        Notification deleted = deliver(new Intent().putExtra("message_type", "deleted_messages"));
        assertTrue(deleted.extras.getString(Notification.EXTRA_TEXT).startsWith("Deleted messages on server: "));
    }
}

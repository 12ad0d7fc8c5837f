/*
 * Follows an upload from the web app's new-photo page through UploadPhotoActivity's image picker
 * to the server and back to MainActivity, which must reload its WebView. A second test checks that
 * a cancelled pick finishes the screen and posts nothing.
 */
package com.seldetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.seldetix.activities.MainActivity;
import com.seldetix.activities.UploadPhotoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;

public class UploadPhotoTest extends AppTest {

    @Test
    public void photoLinkUploadsPickedImageAndReloads() throws Exception {
        prefs().edit().putString("token", server.signUp("ann@example.com", "secret")).commit();
        MainActivity main = launch();
        pageStarted(main, BuildConfig.WEB_URL + "photos/new");
        // The intent is replayed through a controller because Robolectric only records the
        // activities a test's code starts.
        Intent upload = shadowOf(main).getNextStartedActivity();
        UploadPhotoActivity activity = Robolectric.buildActivity(UploadPhotoActivity.class, upload).setup().get();

        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // 256 bytes holding every value from 0 to 255 once, so a dropped or altered byte shows in
        // the array comparison.
        byte[] image = new byte[256];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) i;
        }
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Makes openInputStream on the activity's content resolver return these bytes for this
        // URI.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(image));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        waitFor(activity::isFinishing);
        assertArrayEquals(image, server.photos.get("ann@example.com"));
        // MainActivity receives whatever result code the upload screen set, and reloads the
        // WebView once for it.
        shadowOf(main).receiveResult(upload, shadowOf(activity).getResultCode(), null);
        assertEquals(1, shadowOf(webView(main)).getReloadInvocations());
    }

    @Test
    public void cancelledPickFinishesWithoutPosting() {
        // Built with a default intent and no MainActivity, since the upload screen reads no
        // extras.
        UploadPhotoActivity activity = Robolectric.buildActivity(UploadPhotoActivity.class).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);

        assertTrue(activity.isFinishing());
        // No photos path among the received calls shows the cancel path never started the upload
        // task.
        assertFalse(server.received.toString().contains("photos"));
    }
}

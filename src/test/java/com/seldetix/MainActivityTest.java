/*
 * Tests MainActivity's WebView shell through what Robolectric records: the URL and extra headers
 * last loaded, activities started, preferences, and what the ApiServer received. Most tests fire a
 * page-start event for one web app path and check the activity's response, such as opening login,
 * signing out or sharing. A shadow subclass captures the value passed to WebView's static
 * debugging switch.
 */
package com.seldetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;

import com.seldetix.activities.LoginActivity;
import com.seldetix.activities.MainActivity;
import com.seldetix.services.GcmIntentService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

public class MainActivityTest extends AppTest {

    /** Records whether web content debugging was turned on. */
    @Implements(WebView.class)
    public static class DebuggingWebView extends ShadowWebView {
        /**
         * Holds the last value passed in; it stays false when setWebContentsDebuggingEnabled is
         * never called.
         */
        static boolean debugging;

        /**
         * This shadow method replaces the static WebView call, so the value reaches the field
         * instead of the platform.
         */
        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    @Config(shadows = DebuggingWebView.class)
    public void opensWebAppWithAnonymousIdAndRegistersDevice() throws Exception {
        ShadowWebView webView = shadowOf(webView(launch()));
        Map<String, String> headers = webView.getLastAdditionalHttpHeaders();
        // Read after launch because launching MainActivity creates and stores the uuid.
        final String uuid = prefs().getString("uuid", "");

        assertEquals(BuildConfig.WEB_URL, webView.getLastLoadedUrl());
        // Guards against the build's web URL being plain HTTP.
        assertTrue(webView.getLastLoadedUrl().startsWith("https://"));
        // False means the app either never turns debugging on or passes false.
        assertFalse(DebuggingWebView.debugging);
        assertEquals("20", headers.get("Seldetix-Mobile-Android-Version"));
        assertFalse(uuid.isEmpty());
        assertEquals(uuid, headers.get("Seldetix-Anonymous-Id"));
        // Launching also registers the device, under the anonymous id because no token is stored
        // yet.
        waitFor(() -> server.devices.containsValue("anonymous " + uuid));
    }

    private static Intent signInLink(MainActivity activity) {
        pageStarted(activity, BuildConfig.WEB_URL + "users/sign_in");
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void signInLinkOpensLoginAndReloadsWithTokenAfterSignIn() {
        MainActivity activity = launch();
        WebView view = webView(activity);
        ShadowWebView webView = shadowOf(view);
        view.loadUrl(BuildConfig.WEB_URL + "photos/7");
        Intent login = signInLink(activity);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        // Null because the plain loadUrl above was the last load, so a cancelled login triggered
        // no reload.
        assertNull(webView.getLastAdditionalHttpHeaders());

        // Stored before the result arrives, as the login screen would do, so the reload can send
        // it.
        prefs().edit().putString("token", "t1").commit();
        shadowOf(activity).receiveResult(signInLink(activity), Activity.RESULT_OK, null);
        // After RESULT_OK the page shown before the sign-in link, photos/7, is loaded again with
        // the token header.
        assertEquals(BuildConfig.WEB_URL + "photos/7", webView.getLastLoadedUrl());
        assertEquals("t1", webView.getLastAdditionalHttpHeaders().get("Starsnapp-Token"));

        // Reloading the sign-in page itself would open the login screen again.
        view.loadUrl(BuildConfig.WEB_URL + "users/sign_in");
        shadowOf(activity).receiveResult(signInLink(activity), Activity.RESULT_OK, null);
        // When the previous page was the sign-in page itself, the reload goes to the web app's
        // root URL instead.
        assertEquals(BuildConfig.WEB_URL, webView.getLastLoadedUrl());
    }

    @Test
    public void signOutRemovesTokenAndUuid() {
        MainActivity activity = launch();
        prefs().edit().putString("token", "t1").commit();

        pageStarted(activity, BuildConfig.WEB_URL + "users/sign_out");

        assertFalse(prefs().contains("token"));
        assertFalse(prefs().contains("uuid"));
    }

    @Test
    public void shareLinkShowsFacebookShareWithPhotoUrl() {
        MainActivity activity = launch();
        pageStarted(activity, BuildConfig.WEB_URL + "photos/42/share");

        ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
        // The share screen gets the photo's URL with the trailing /share removed, so
        // photos/42/share gives photos/42.
        assertEquals(BuildConfig.WEB_URL + "photos/42", share.intent.getStringExtra("link"));
    }

    @Test
    public void pushUrlOpensAtNextPageStartAndResetsCount() {
        // Two notifications pending; opening the app from a push must reset this static count to
        // 0.
        GcmIntentService.mNotificationCount = 2;
        ActivityController<MainActivity> controller = launch(new Intent().putExtra("url", "photos/7"));
        // The url extra is not loaded at launch but at the next page start, appended to the web
        // URL.
        pageStarted(controller.get(), BuildConfig.WEB_URL);
        assertEquals(BuildConfig.WEB_URL + "photos/7", shadowOf(webView(controller.get())).getLastLoadedUrl());
        assertEquals(0, GcmIntentService.mNotificationCount);

        // newIntent delivers a notification tap to the already running activity; its url is
        // likewise used at the next page start.
        controller.newIntent(new Intent().putExtra("url", "/notifications"));
        pageStarted(controller.get(), BuildConfig.WEB_URL);
        assertEquals(BuildConfig.WEB_URL + "/notifications", shadowOf(webView(controller.get())).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInWebViewElseLeaves() {
        MainActivity activity = launch();
        ShadowWebView webView = shadowOf(webView(activity));
        // canGoBack decides the outcome: true goes back in the WebView history and keeps the
        // activity open, false finishes it.
        webView.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        webView.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumePostsLastLocationOnlyWithToken() throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.5);
        location.setLongitude(13.25);
        location.setTime(1000);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Robolectric's LocationManager returns this as the last known GPS location.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        // First launch with no token stored, which must not post the location.
        launch();
        prefs().edit().putString("token", server.signUp("ann@example.com", "secret")).commit();
        // Second launch after storing a token, which posts the last known location.
        launch();

        // Tasks run one at a time, so a post from the first launch would have come first.
        waitFor(() -> "52.5,13.25".equals(server.locations.get("ann@example.com")));
        // Exactly one users/location call proves the tokenless launch sent none.
        assertEquals(1, server.received.stream().filter(call -> call.startsWith("users/location")).count());
    }
}

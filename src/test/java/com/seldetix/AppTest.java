/*
 * Base for the app's Robolectric tests. Before each test a new ApiServer starts at the build's API
 * URL and the static notification count is reset; afterwards the server is stopped. Helpers launch
 * MainActivity, reach its WebView, fire page-start events through the WebView client and read
 * default preferences. waitFor lets background AsyncTasks finish while the results they post to
 * the main looper are run.
 */
package com.seldetix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.seldetix.activities.MainActivity;
import com.seldetix.api.ApiServer;
import com.seldetix.services.GcmIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/** Runs each test against a fresh API server stand-in at BuildConfig.API_URL. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start(BuildConfig.API_URL);
        // The count is static in GcmIntentService, so without this reset one test's pushes would
        // change the next test's summary notification.
        GcmIntentService.resetNotificationCount();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts MainActivity as the launcher does, with the given intent's extras. */
    protected static ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    protected static MainActivity launch() {
        return launch(new Intent()).get();
    }

    protected static WebView webView(MainActivity activity) {
        // Relies on MainActivity making the WebView the first child of android.R.id.content.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** What the WebView does when the web app starts loading url. */
    protected static void pageStarted(MainActivity activity, String url) {
        WebView webView = webView(activity);
        // Calls the client's onPageStarted directly, with no real page load; the favicon argument
        // is null.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until work done off the main thread makes condition true. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 500 times at 10 ms, about five seconds, idling the paused main looper each
        // round so onPostExecute callbacks get to run.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more so a timeout fails the test instead of returning quietly.
        assertTrue(condition.call());
    }
}

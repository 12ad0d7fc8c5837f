/*
 * Asserts nothing beyond the server receiving some request within waitFor's five seconds; its
 * printed lines are meant for a person to read.
 */
package com.seldetix;

import static org.robolectric.Shadows.shadowOf;

import com.seldetix.activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

/**
 * The README's start command: does the launcher's part under Robolectric against the API server
 * stand-in, then prints what the WebView loaded and what the server received.
 */
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        MainActivity activity = launch();
        ShadowWebView webView = shadowOf(webView(activity));
        System.out.println("WebView loaded " + webView.getLastLoadedUrl() + " with " + webView.getLastAdditionalHttpHeaders());
        // The launch's device registration runs in the background, so received can still be empty
        // right after launch.
        waitFor(() -> !server.received.isEmpty());
        System.out.println("API server received " + server.received);
    }
}

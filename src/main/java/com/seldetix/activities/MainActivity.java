/*
 * Hosts the web app in a full-screen WebView and hands certain page addresses to native screens:
 * sign-in and photo upload open activities for a result, sign-out clears the stored token and
 * anonymous id, and photo share links open a Facebook share dialog. Every page load goes through
 * loadUrlWithToken, which adds a version header plus either the stored token (for web-app
 * addresses) or a persisted random anonymous id. A url extra from the launching or new intent is
 * kept in mPushNotificationUrl and loaded once, on a later page start, then cleared.
 * onActivityResult reloads or re-routes the page after the native screens return.
 */
package com.seldetix.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.seldetix.BuildConfig;
import com.seldetix.services.GcmIntentService;
import com.seldetix.utilities.GcmServicesHelper;
import com.seldetix.utilities.LocationUpdate;

import java.util.HashMap;
import java.util.UUID;

public class MainActivity extends FragmentActivity {

  private WebView mWebview;
  private static final String TAG = "MainActivity";
  /**
   * These request codes tell the sign-in and photo-upload screens apart when their results come
   * back in onActivityResult.
   */
  private static final int REQUEST_LOGIN = 1, REQUEST_UPLOAD_PHOTO = 2;
  CallbackManager callbackManager;
  ShareDialog shareDialog;
  /**
   * Path from a push-notification intent, appended to WEB_URL when loaded; empty means nothing is
   * pending.
   */
  private String mPushNotificationUrl = "";

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    if(getIntent().getStringExtra("url") != null)
       mPushNotificationUrl = getIntent().getStringExtra("url");

    // The callback manager created here must be the one given results in onActivityResult, or the
    // share dialog's callback is never reached.
    FacebookSdk.sdkInitialize(getApplicationContext());
    callbackManager = CallbackManager.Factory.create();
    shareDialog = new ShareDialog(this);
    shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
      @Override
      public void onSuccess(Sharer.Result result) {
        finishActivity(result.hashCode());
      }

      @Override
      public void onCancel() {
        System.out.println("Cancelled login via Facebook");
      }

      @Override
      public void onError(FacebookException e) {
        System.out.println("Could not login via Facebook");
      }
    });

    // Builds a new WebView, makes it the content view and loads the web app's start address.
    new WebViewHandler().build(this);
  }

  @Override
  protected void onNewIntent(Intent intent){
    // Only a non-null extra replaces the pending address, but the WebView is rebuilt either way,
    // so the page restarts from WEB_URL.
    String url = intent.getStringExtra("url");
    if(url != null)
        mPushNotificationUrl = url;

    new WebViewHandler().build(this);
  }

  @Override
  public void onBackPressed() {
    // Back walks the WebView's history first and leaves the activity only when there is no earlier
    // page.
    if (mWebview.canGoBack()) {
      mWebview.goBack();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Location is sent only when a sign-in token is stored; anonymous users are skipped.
    updateLocation();

    AppEventsLogger.activateApp(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    AppEventsLogger.deactivateApp(this);
  }

  private void updateLocation() {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    String token = preferences.getString("token", "");

    if (!TextUtils.isEmpty(token)) {
      new LocationUpdate(this, token).update();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Every result goes to the Facebook callback manager first so share results are delivered; the
    // request code then picks the WebView action.
    callbackManager.onActivityResult(requestCode, resultCode, data);

    switch (requestCode) {
      case REQUEST_LOGIN:
        // A cancelled sign-in leaves the page as it is; the sign-in address itself gives way to the
        // web app's start, as reloading it would open the login screen again.
        if (resultCode == RESULT_OK) {
          String url = mWebview.getUrl();
          loadUrlWithToken(isSignInUrl(url) ? BuildConfig.WEB_URL : url);
        }
        break;
      case REQUEST_UPLOAD_PHOTO:
        // The current page is fetched again once the upload screen returns.
        mWebview.reload();
        break;
    }
  }

  private void loadUrlWithToken(String url) {
    SharedPreferences preferences =
        PreferenceManager.getDefaultSharedPreferences(this);

    String token = preferences.getString("token", "");

    // Example: with no token the request carries the version header ("20" for VERSION_CODE 20) and
    // an anonymous id; with a token and an address starting with WEB_URL it carries the version
    // header and the token.
    HashMap<String, String> headers = new HashMap<String, String>();
    headers.put("Seldetix-Mobile-Android-Version", Integer.toString(BuildConfig.VERSION_CODE));
    if (TextUtils.isEmpty(token)) {
      String uuid = preferences.getString("uuid", "");

      // The anonymous id is created once and persisted, so later loads reuse it until sign-out
      // removes it.
      if (TextUtils.isEmpty(uuid)) {
        uuid = UUID.randomUUID().toString();
        preferences.edit().putString("uuid", uuid).apply();
      }

      headers.put("Seldetix-Anonymous-Id", uuid);
      mWebview.loadUrl(url, headers);

      // Device registration runs on every anonymous load, after the page load has been started.
      GcmServicesHelper.registerDevice(getApplication());
    } else {
      // The token header is attached only to addresses under WEB_URL, so other hosts never receive
      // it.
      if (isWebAppUrl(url)) {
        headers.put("Starsnapp-Token", token);
      }
      mWebview.loadUrl(url, headers);
    }
  }

  private static boolean isWebAppUrl(String url) {
    return url != null && url.startsWith(BuildConfig.WEB_URL);
  }

  private static boolean isSignInUrl(String url) {
    // This is a prefix test, so WEB_URL + "users/sign_in?x=1" and any longer path starting with
    // that text also match.
    return url != null && url.startsWith(BuildConfig.WEB_URL + "users/sign_in");
  }

  private class WebViewHandler {
    @SuppressLint("SetJavaScriptEnabled")
    public void build(final Context context) {
      // Each build replaces any earlier WebView, so its history is lost when a new intent arrives.
      mWebview = new WebView(context);
      setContentView(mWebview);

      final SharedPreferences prefs =
          PreferenceManager.getDefaultSharedPreferences(context);

      mWebview.getSettings().setJavaScriptEnabled(true);

      if (BuildConfig.DEBUG && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        WebView.setWebContentsDebuggingEnabled(true);
      }

      mWebview.getSettings().setDomStorageEnabled(true);

      // Addresses are checked by prefix as each page starts; the order of the checks decides which
      // branch handles an address.
      mWebview.setWebViewClient(new WebViewClient() {
          @Override
          public void onPageStarted(WebView view, String url, Bitmap icon) {
              Log.v("WEBUIURL", url);
              if (isSignInUrl(url)) {
                  Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                  startActivityForResult(intent, REQUEST_LOGIN);
                  // Loading stops so the native screen takes over instead of the web sign-in form.
                  view.stopLoading();
              } else if (url.startsWith(BuildConfig.WEB_URL + "photos/new")) {
                  Intent intent = new Intent(getApplicationContext(), UploadPhotoActivity.class);
                  startActivityForResult(intent, REQUEST_UPLOAD_PHOTO);
                  view.stopLoading();
              } else if (url.startsWith(BuildConfig.WEB_URL + "users/sign_out") || url.startsWith(BuildConfig.WEB_URL + "signout")) {
                  LoginManager.getInstance().logOut();
                  SharedPreferences.Editor editor = prefs.edit();
                  editor.remove("token");
                  editor.remove("uuid");
                  // commit writes synchronously, so the token and id are gone before any following
                  // loadUrlWithToken call reads them.
                  editor.commit();
              } else if (url.matches(BuildConfig.WEB_URL + "photos/.*/share" )) {
                if (ShareDialog.canShow(ShareLinkContent.class)) {
                  ShareLinkContent linkContent = new ShareLinkContent.Builder()
                          .setContentUrl(Uri.parse(url.split("/share")[0]))
                          .build();

                  shareDialog.show(linkContent);
              }
            } else if(mPushNotificationUrl != "" && mPushNotificationUrl.contains("photos/") || mPushNotificationUrl.contains("notifications")){
                  GcmIntentService.resetNotificationCount();
                  loadUrlWithToken(BuildConfig.WEB_URL + mPushNotificationUrl);
                  // Clearing the pending address keeps later page starts from loading it again.
                  mPushNotificationUrl = "";
              }
          }
      });

      // Every build starts at the web app's root; a pending notification address is loaded later,
      // from onPageStarted.
      loadUrlWithToken(BuildConfig.WEB_URL);
    }
  }
}

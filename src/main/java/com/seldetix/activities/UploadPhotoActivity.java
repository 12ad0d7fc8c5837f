/*
 * Runs as a short screen with no layout of its own. On first creation it asks the system for an
 * image, and on the picker's result it either finishes at once or starts a background task. That
 * task reads the picked file into memory, posts it as one multipart form part with the stored
 * token and the build's version code, then sets RESULT_OK and finishes on the main thread.
 */
package com.seldetix.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.seldetix.BuildConfig;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;

import okio.BufferedSource;
import okio.Okio;

/**
 * Lets the user pick an image, posts it to the server under the stored token, then finishes.
 */
public class UploadPhotoActivity extends Activity {

  /**
   * Request code matched in onActivityResult; any other code, a cancelled pick or null data ends
   * the activity instead.
   */
  private static final int REQUEST_PICK_IMAGE = 1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Only on first creation; after recreation the picker's result still arrives through
    // onActivityResult, so asking again would open a second picker.
    if (savedInstanceState == null) {
      Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.setType("image/*");
      startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null) {
      new UploadPhotoTask(data.getData()).execute();
    } else {
      finish();
    }
  }

  private class UploadPhotoTask extends AsyncTask<Void, Void, Void> {
    private Uri mImage;

    private UploadPhotoTask(Uri image) {
      mImage = image;
    }

    @Override
    protected Void doInBackground(Void... voids) {
      String token = PreferenceManager.getDefaultSharedPreferences(UploadPhotoActivity.this)
          .getString("token", "");

      try {
        RequestBody body = new MultipartBuilder()
            .type(MultipartBuilder.FORM)
            .addFormDataPart("photo", mImage.getLastPathSegment(),
                RequestBody.create(MediaType.parse("image/*"), readImage()))
            .build();

        Request request = new Request.Builder()
            .addHeader("Starsnapp-Token", token)
            .addHeader("Seldetix-Mobile-Android-Version", Integer.toString(BuildConfig.VERSION_CODE))
            .url(BuildConfig.API_URL + "photos")
            .post(body)
            .build();

        // The call is synchronous on this worker thread; the response body is closed to release
        // the connection, and the status code is not examined.
        new OkHttpClient().newCall(request).execute().body().close();
      } catch (IOException e) {
        e.printStackTrace();
      }

      return null;
    }

    /**
     * Reads the picked content in full, so a large image is held entirely in memory; the finally
     * closes the stream even when the read throws.
     */
    private byte[] readImage() throws IOException {
      BufferedSource image = Okio.buffer(Okio.source(getContentResolver().openInputStream(mImage)));
      try {
        return image.readByteArray();
      } finally {
        image.close();
      }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      // Runs on the main thread once doInBackground returns; MainActivity reloads its WebView on
      // this RESULT_OK, as UploadPhotoTest checks.
      setResult(RESULT_OK);
      finish();
    }
  }
}

/*
 * Places the login fragment as the activity's entire content, so all sign-in work and the
 * finishing happen in that fragment.
 */
package com.seldetix.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.seldetix.fragments.LoginFragment;

/**
 * Shows LoginFragment, which finishes this activity with RESULT_OK once a token is stored.
 */
public class LoginActivity extends FragmentActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // After recreation the fragment manager restores the fragment itself; adding it here too would
    // stack a second one.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction()
          .add(android.R.id.content, new LoginFragment())
          .commit();
    }
  }
}

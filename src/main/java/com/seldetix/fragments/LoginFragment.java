/*
 * Drives the sign-in screen, which offers three ways to get an account token: email sign-in,
 * sign-up, and Facebook login. A ViewFlipper switches between the sign-in and sign-up forms. Each
 * button first checks its fields on the UI thread, then starts an AsyncTask that POSTs JSON to
 * BuildConfig.API_URL. On a reply carrying a "token", the task stores it in the default
 * SharedPreferences and removes the stored "uuid". Back on the UI thread, the task registers the
 * device with GcmServicesHelper and finishes the host activity with RESULT_OK; otherwise it shows
 * a message in the shared error label.
 */
package com.seldetix.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.fasterxml.jackson.jr.ob.JSON;
import com.squareup.okhttp.MediaType;
import com.seldetix.BuildConfig;
import com.seldetix.R;
import com.seldetix.utilities.GcmServicesHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class LoginFragment extends Fragment {
	private static final String TAG = "LoginFragment";
	private TextView mErrorLabel;
	private ViewFlipper mViewFlipper;
	private Button mSignUpToggle;
	private Button mSignUpUserButton;
	private EditText mSignUpName;
	private EditText mSignUpEmail;
	private EditText mSignUpPassword;
	private EditText mSignUpPasswordConfirmation;
	private Button mSignInToggle;
	private Button mSignInUserButton;
	private EditText mSignInEmail;
	private EditText mSignInPassword;
	/**
	 * Created in onCreate, before onCreateView registers the Facebook callback on it, and fed by
	 * onActivityResult; the login callback can only fire through this instance.
	 */
	CallbackManager callbackManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The SDK is initialised before the CallbackManager and the LoginButton are used.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_login, container, false);
		
		mErrorLabel = (TextView)view.findViewById(R.id.errorLabel);
		mViewFlipper = (ViewFlipper)view.findViewById(R.id.authenticationViewFlipper);
		
		mSignUpToggle = (Button)view.findViewById(R.id.signUpToggleButton);
		// Both toggles clear the error label first, so a message from one form does not linger on
		// the other; this one moves the flipper forward to the sign-up form.
		mSignUpToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mErrorLabel.setText("");
				mViewFlipper.showNext();
			}
		});
		
		mSignInToggle = (Button)view.findViewById(R.id.signInToggleButton);
		// Moves the flipper back to the sign-in form, the flipper's first child.
		mSignInToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mErrorLabel.setText("");
				mViewFlipper.showPrevious();
			}
		});
		
		mSignUpUserButton = (Button)view.findViewById(R.id.signUpUserButton);
		mSignUpUserButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signUp(v);
			}			
		});
		mSignUpName = (EditText)view.findViewById(R.id.userSignUpName);
		mSignUpEmail = (EditText)view.findViewById(R.id.userSignUpEmail);
		mSignUpPassword = (EditText)view.findViewById(R.id.userSignUpPassword);
		mSignUpPasswordConfirmation = (EditText)view.findViewById(R.id.userSignUpPasswordConfirmation);
		
		mSignInUserButton = (Button)view.findViewById(R.id.signInUserButton);
		mSignInUserButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signIn(v);
			}			
		});
		mSignInEmail = (EditText)view.findViewById(R.id.userSignInEmail);
		mSignInPassword = (EditText)view.findViewById(R.id.userSignInPassword);

        LoginButton loginButton = (LoginButton)view.findViewById(R.id.login_button);
        // Only the "user_friends" read permission is requested; the access token obtained covers
        // just that scope.
        loginButton.setReadPermissions("user_friends");

        // Binding the button to this fragment sends the Facebook login activity's result to this
        // fragment's onActivityResult rather than to the activity's.
        loginButton.setFragment(this);
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken accessToken = loginResult.getAccessToken();
                // getExpires() is a Date, so getTime() passes the expiry as milliseconds since the
                // epoch, which FetchTokenTask sends as a decimal string.
                new FetchTokenTask(accessToken.getToken(), accessToken.getExpires().getTime()).execute();
            }

            @Override
            public void onCancel() {
                System.out.println("Cancelled login via Facebook");
            }

            @Override
            public void onError(FacebookException exception) {
                System.out.println("Could not login via Facebook");
            }
        });
		
		return view;
	}

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding is what completes a Facebook login: the CallbackManager matches the request
        // code and invokes the registered onSuccess, onCancel or onError.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

	/**
	 * Carries a task's outcome from doInBackground to onPostExecute. result is true only when a
	 * token was parsed and committed. response holds the raw body, or "" when no body was read.
	 */
	public class AuthenticationResult {
		public boolean result;
		public String response;
		public String error;
		
		public AuthenticationResult(boolean result, String response) {
			this.result = result;
			this.response = response;
		}
		
		public void setResult(boolean newResult) {
			this.result = newResult;
		}
		public void setResponse(String newResponse) {
			this.response = newResponse;
		}
	}
	
	/**
	 * Checks both fields before returning, so every empty field gets its own error mark in one
	 * pass; the request starts only when neither is empty.
	 */
	public void signIn(View view) {
		Boolean cancel = false;
        String email = mSignInEmail.getText().toString();
        String password = mSignInPassword.getText().toString();
        
        if (TextUtils.isEmpty(email)) {
        	mSignInEmail.setError("This field is required.");
        	cancel = true;
        }
        
        if (TextUtils.isEmpty(password)) {
        	mSignInPassword.setError("This field is required.");
        	cancel = true;
        }
        
        if (!cancel) {
        	new PostSignIn(email, password).execute();
        }
	}
	
	/**
	 * Only emptiness is checked here; the password and its confirmation are both sent as typed,
	 * and any mismatch is left to the server's reply.
	 */
	public void signUp(View view) {
		Boolean cancel = false;
        String name = mSignUpName.getText().toString();
        String email = mSignUpEmail.getText().toString();
        String password = mSignUpPassword.getText().toString();
        String password_confirmation = mSignUpPasswordConfirmation.getText().toString();
        
        if (TextUtils.isEmpty(name)) {
        	mSignUpName.setError("This field is required.");
        	cancel = true;
        }
        
        if (TextUtils.isEmpty(email)) {
        	mSignUpEmail.setError("This field is required.");
        	cancel = true;
        }
        
        if (TextUtils.isEmpty(password)) {
        	mSignUpPassword.setError("This field is required.");
        	cancel = true;
        }
        
        if (TextUtils.isEmpty(password_confirmation)) {
        	mSignUpPasswordConfirmation.setError("This field is required.");
        	cancel = true;
        }
        
        if (!cancel) {
        	new PostSignUp(name, email, password, password_confirmation).execute();
        }
	}
	
	/**
	 * Background sign-in POST to "users/sign_in". It returns an AuthenticationResult whose
	 * response body onPostExecute parses again, to pick between finishing the activity and showing
	 * the server's "error" text.
	 */
	private class PostSignIn extends AsyncTask<Void, Void, AuthenticationResult> {
		private String mEmail;
		private String mPassword;
		
		public PostSignIn(String email, String password) {
			mEmail = email;
			mPassword = password;
		}
		
		protected AuthenticationResult doInBackground(Void... params) {
			// The parsed MediaType is only used through toString() to fill the Content-Type and
			// Accept headers.
			MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json");
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(BuildConfig.API_URL + "users/sign_in");
			Map<String, String> requestData = new HashMap<String, String>();
			requestData.put("email", mEmail);
			requestData.put("password", mPassword);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LoginFragment.this.getActivity());
			// Starts as success with an empty body; a network failure leaves the body "", which
			// onPostExecute then cannot parse.
			AuthenticationResult authenticationResult = new AuthenticationResult(true, "");
			
			try {
				httpPost.setEntity(new StringEntity(JSON.std.asString(requestData)));
				httpPost.addHeader("Content-Type", MEDIA_TYPE_JSON.toString());
				httpPost.addHeader("Accept", MEDIA_TYPE_JSON.toString());
				
				// A stored anonymous id is sent along so the server can tie it to the account; an
				// empty value means none is stored and the header is left out.
				String uuid = prefs.getString("uuid", "");
				if (!TextUtils.isEmpty(uuid)) {
					httpPost.addHeader("Seldetix-Anonymous-Id", uuid);
				}
				
				HttpResponse response = httpClient.execute(httpPost);
				String stringResponse = EntityUtils.toString(response.getEntity());
				// The flag is set before the token is parsed. For a refusal, get("token") returns
				// null and toString() throws, so the catch below sets it to false while response
				// keeps the error body.
				authenticationResult.setResult(true);
				authenticationResult.setResponse(stringResponse);
				
				SharedPreferences.Editor editor = prefs.edit();
				Map<String, Object> jsonResponse = JSON.std.mapFrom(authenticationResult.response);
				String token = jsonResponse.get("token").toString();
				editor.putString("token", token);
				// The token and the removal of the anonymous id are committed together, so the
				// "Seldetix-Anonymous-Id" header stops being sent once an account token is stored.
				editor.remove("uuid");
				editor.commit();
			} catch (IOException e) {
				e.printStackTrace();
				authenticationResult.setResult(false);
			} catch (Exception e) {
				e.printStackTrace();
				authenticationResult.setResult(false);
			}
			
			return authenticationResult;
		}
		
		protected void onPostExecute(AuthenticationResult authenticationResult) {
			// The fragment is detached when the screen was rotated or left meanwhile.
			if (getActivity() == null) {
				return;
			}
			try {
				// The body is parsed even on success; this is where a "" body from a failed
				// request turns into the generic message below.
				Map<String, Object> result = JSON.std.mapFrom(authenticationResult.response);
				
				if (authenticationResult.result) {
					GcmServicesHelper.registerDevice(getActivity().getApplication());
					LoginFragment.this.getActivity().setResult(Activity.RESULT_OK);
					LoginFragment.this.getActivity().finish();
				} else {
                	// Reached when the request got a reply but no token could be stored; the
                	// server's "error" field is shown as is.
                	String error = result.get("error").toString();
                	mErrorLabel.setText(error);
				}
			} catch (IOException e) {
				// An empty or non-JSON body: the request failed or its answer could not be read.
				e.printStackTrace();
				mErrorLabel.setText("Something went wrong. Please try again.");
			}
		}
	}

    /**
     * Background exchange of a Facebook access token for a server token via "users/facebook".
     * Unlike the email tasks, it hands on no body; onPostExecute relies only on mTokenStored.
     */
    class FetchTokenTask extends AsyncTask<Void, Void, Void> {
        private String mOauthToken;
        private long mExpiresAt;
        /**
         * Stays false, its default, unless every step up to the commit succeeded.
         */
        private boolean mTokenStored;

        public FetchTokenTask(String oauthToken, long expiresAt) {
            mOauthToken = oauthToken;
            mExpiresAt = expiresAt;
        }

        @Override
        @SuppressLint("CommitPrefEdits")
        protected Void doInBackground(Void... params) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(BuildConfig.API_URL + "users/facebook");
            String responseText = null;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LoginFragment.this.getActivity());

            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("oauth_token", mOauthToken);
                // For example, an expiry of 1000 ms after the epoch is sent as "1000".
                map.put("oauth_expires_at", String.valueOf(mExpiresAt));
                httppost.setEntity(new StringEntity(JSON.std.asString(map)));

                httppost.addHeader("Content-Type", "application/json");
                httppost.addHeader("Accept", "application/json");

                String uuid = prefs.getString("uuid", "");
                if (!TextUtils.isEmpty(uuid)) {
                    httppost.addHeader("Seldetix-Anonymous-Id", uuid);
                }

                HttpResponse response = httpclient.execute(httppost);
                responseText = EntityUtils.toString(response.getEntity());

                Map<String, Object> jsonResponse = JSON.std.mapFrom(responseText);
                SharedPreferences.Editor editor = prefs.edit();

                String serverToken = jsonResponse.get("token").toString();
                editor.putString("token", serverToken);
                editor.remove("uuid");
                editor.commit();
                // Set only after the commit, so any exception above, including a missing "token",
                // leaves it false.
                mTokenStored = true;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                // A refusal has no "token" field.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (getActivity() == null) {
                return;
            }
            // Any failure, whether network, parse or missing token, ends here with one fixed
            // message, since the server's reply is not kept.
            if (!mTokenStored) {
                mErrorLabel.setText("Could not sign in with Facebook. Please try again.");
                return;
            }
            GcmServicesHelper.registerDevice(getActivity().getApplication());
            LoginFragment.this.getActivity().setResult(Activity.RESULT_OK);
            LoginFragment.this.getActivity().finish();
        }
    }
	
	/**
	 * Same flow as PostSignIn, but it POSTs name, email, password and password_confirmation to
	 * "users/sign_up".
	 */
	private class PostSignUp extends AsyncTask<Void, Void, AuthenticationResult> {
		private String mName;
		private String mEmail;
		private String mPassword;
		private String mPasswordConfirmation;
		
		public PostSignUp(String name, String email, String password, String password_confirmation) {
			mName = name;
			mEmail = email;
			mPassword = password;
			mPasswordConfirmation = password_confirmation;
		}
		
		protected AuthenticationResult doInBackground(Void... params) {
			MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json");
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(BuildConfig.API_URL + "users/sign_up");
			Map<String, String> requestData = new HashMap<String, String>();
			requestData.put("name", mName);
			requestData.put("email", mEmail);
			requestData.put("password", mPassword);
			requestData.put("password_confirmation", mPasswordConfirmation);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LoginFragment.this.getActivity());
			AuthenticationResult authenticationResult = new AuthenticationResult(true, "");
			
			try {
				httpPost.setEntity(new StringEntity(JSON.std.asString(requestData)));
				httpPost.addHeader("Content-Type", MEDIA_TYPE_JSON.toString());
				httpPost.addHeader("Accept", MEDIA_TYPE_JSON.toString());
				
				String uuid = prefs.getString("uuid", "");
				if (!TextUtils.isEmpty(uuid)) {
					httpPost.addHeader("Seldetix-Anonymous-Id", uuid);
				}
				
				HttpResponse response = httpClient.execute(httpPost);
				String stringResponse = EntityUtils.toString(response.getEntity());
				authenticationResult.setResult(true);
				authenticationResult.setResponse(stringResponse);
				
				// If the reply has no "token", get returns null and toString() throws; the catch
				// then marks the result failed while keeping the body for its "error" text.
				Map<String, Object> jsonResponse = JSON.std.mapFrom(authenticationResult.response);
				String token = jsonResponse.get("token").toString();
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("token", token);
				editor.remove("uuid");
				editor.commit();
			} catch (IOException e) {
				e.printStackTrace();
				authenticationResult.setResult(false);
			} catch (Exception e) {
				e.printStackTrace();
				authenticationResult.setResult(false);
			}
			return authenticationResult;
		}

		protected void onPostExecute(AuthenticationResult authenticationResult) {
			// The fragment is detached when the screen was rotated or left meanwhile.
			if (getActivity() == null) {
				return;
			}
			try {
				// As in sign-in, a "" body from a request that never got a reply fails to parse
				// and falls through to the generic message.
				Map<String, Object> result = JSON.std.mapFrom(authenticationResult.response);
				
				if (authenticationResult.result) {
					GcmServicesHelper.registerDevice(getActivity().getApplication());
					LoginFragment.this.getActivity().setResult(Activity.RESULT_OK);
					LoginFragment.this.getActivity().finish();
				} else {
                	String error = result.get("error").toString();
                	mErrorLabel.setText(error);
				}
			} catch (IOException e) {
				// An empty or non-JSON body: the request failed or its answer could not be read.
				e.printStackTrace();
				mErrorLabel.setText("Something went wrong. Please try again.");
			}
		}
	}
}

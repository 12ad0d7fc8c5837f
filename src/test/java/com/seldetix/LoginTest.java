/*
 * Drives LoginActivity as MainActivity opens it, typing into its forms and clicking its buttons,
 * then waits for the background request to reach the ApiServer from AppTest. A success shows as
 * the activity finishing, the token in default preferences and a device registration on the
 * server. A failure shows as text in the error label, with the activity still open and no token
 * stored.
 */
package com.seldetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.seldetix.activities.LoginActivity;
import com.seldetix.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.CountDownLatch;

public class LoginTest extends AppTest {

    /** Opens LoginActivity as MainActivity does for the web app's sign-in link. */
    private static LoginActivity openLogin() {
        MainActivity main = launch();
        pageStarted(main, BuildConfig.WEB_URL + "users/sign_in");
        // The intent MainActivity started for the sign-in URL is replayed through a controller,
        // because Robolectric records started activities without launching them.
        return Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    private static CharSequence errorOf(Activity activity, int field) {
        return ((EditText) activity.findViewById(field)).getError();
    }

    private static String label(Activity activity) {
        return ((TextView) activity.findViewById(R.id.errorLabel)).getText().toString();
    }

    @Test
    public void togglesSwitchFormsAndClearTheLabel() {
        LoginActivity login = openLogin();
        ViewFlipper flipper = (ViewFlipper) login.findViewById(R.id.authenticationViewFlipper);
        TextView label = (TextView) login.findViewById(R.id.errorLabel);

        // Preset so the assertion below proves the toggle clears the label.
        label.setText("Invalid email or password.");
        login.findViewById(R.id.signUpToggleButton).performClick();
        // Child 0 of the flipper is the sign-in form and child 1 the sign-up form.
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals("", label(login));

        label.setText("Email has already been taken");
        login.findViewById(R.id.signInToggleButton).performClick();
        assertEquals(0, flipper.getDisplayedChild());
        assertEquals("", label(login));
    }

    /** Fills in and sends the sign-in form for ann@example.com with the given password. */
    private static LoginActivity signIn(String password) {
        LoginActivity login = openLogin();
        type(login, R.id.userSignInEmail, "ann@example.com");
        type(login, R.id.userSignInPassword, password);
        login.findViewById(R.id.signInUserButton).performClick();
        return login;
    }

    @Test
    public void emailSignInStoresTokenRegistersDeviceAndFinishes() throws Exception {
        String token = server.signUp("ann@example.com", "secret");
        LoginActivity login = signIn("secret");

        // The activity finishes after the request's result is handled on the main looper, so this
        // waits rather than asserting at once.
        waitFor(login::isFinishing);
        assertEquals(token, prefs().getString("token", ""));
        // Launching MainActivity stored a uuid, so its absence shows that sign-in removes the
        // anonymous id.
        assertFalse(prefs().contains("uuid"));
        // Device registration runs as its own task after sign-in, hence a second wait.
        waitFor(() -> server.devices.containsValue("ann@example.com"));
    }

    @Test
    public void wrongPasswordShowsServerError() throws Exception {
        server.signUp("ann@example.com", "secret");
        LoginActivity login = signIn("guess");

        waitFor(() -> label(login).equals("Invalid email or password."));
        assertFalse(login.isFinishing());
        assertFalse(prefs().contains("token"));
    }

    @Test
    public void emptyFieldsAreEachMarkedAndNothingIsSent() {
        LoginActivity login = openLogin();
        type(login, R.id.userSignUpName, "Ann");
        // Both buttons are clicked while only the sign-up name is filled, so every other field of
        // both forms must be flagged.
        login.findViewById(R.id.signInUserButton).performClick();
        login.findViewById(R.id.signUpUserButton).performClick();

        for (int field : new int[] {R.id.userSignInEmail, R.id.userSignInPassword, R.id.userSignUpEmail,
                R.id.userSignUpPassword, R.id.userSignUpPasswordConfirmation}) {
            assertEquals("This field is required.", String.valueOf(errorOf(login, field)));
        }
        assertEquals(null, errorOf(login, R.id.userSignUpName));
        // received lists the paths the server saw; no users/ path proves validation stopped both
        // requests before sending.
        assertFalse(server.received.toString().contains("users/"));
    }

    /** Fills in and sends the sign-up form with the given password confirmation. */
    private static LoginActivity signUp(String passwordConfirmation) {
        LoginActivity login = openLogin();
        type(login, R.id.userSignUpName, "Bob");
        type(login, R.id.userSignUpEmail, "bob@example.com");
        type(login, R.id.userSignUpPassword, "hunter22");
        type(login, R.id.userSignUpPasswordConfirmation, passwordConfirmation);
        login.findViewById(R.id.signUpUserButton).performClick();
        return login;
    }

    @Test
    public void signUpCreatesAccountAndStoresItsToken() throws Exception {
        LoginActivity login = signUp("hunter22");

        waitFor(login::isFinishing);
        // The server issues the token at sign-up, so it is looked up by account afterwards.
        assertEquals(server.tokenOf("bob@example.com"), prefs().getString("token", ""));
    }

    @Test
    public void signUpWithDifferentConfirmationShowsServerError() throws Exception {
        LoginActivity login = signUp("hunter23");

        // The label shows the server's message text unchanged, here for a confirmation differing
        // in its last character.
        waitFor(() -> label(login).equals("Password confirmation doesn't match Password"));
        assertFalse(login.isFinishing());
        // No account was created, so the server holds no token for it.
        assertEquals(null, server.tokenOf("bob@example.com"));
    }

    @Test
    public void leavingDuringSignInDoesNotCrash() throws Exception {
        server.signUp("ann@example.com", "secret");
        LoginActivity login = signIn("secret");
        FragmentManager fragments = login.getSupportFragmentManager();
        // Removes the login fragment while its request is still in flight, so the result arrives
        // with no fragment attached.
        fragments.beginTransaction().remove(fragments.findFragmentById(android.R.id.content)).commit();
        fragments.executePendingTransactions();

        // Tasks run one at a time, so once this one runs the sign-in's result is on the main looper.
        CountDownLatch signedIn = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(signedIn::countDown);
        // Blocks until the queued runnable runs; idling then delivers the sign-in's onPostExecute,
        // which must still store the token.
        signedIn.await();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(server.tokenOf("ann@example.com"), prefs().getString("token", ""));
    }

    @Test
    public void unreachableServerShowsErrorOnEachForm() throws Exception {
        // Stopping first makes every request fail to connect, exercising the IOException path of
        // both forms.
        server.stop();
        // Two separate LoginActivity instances, one per form, each opened from its own
        // MainActivity.
        LoginActivity signUp = signUp("hunter22");
        LoginActivity signIn = signIn("secret");

        waitFor(() -> label(signUp).equals("Something went wrong. Please try again."));
        waitFor(() -> label(signIn).equals("Something went wrong. Please try again."));
        assertFalse(signUp.isFinishing() || signIn.isFinishing());
    }

    /** Returns from the Facebook login screen with a token that expires at expires. */
    private static LoginActivity facebookLogin(long expires) {
        LoginActivity login = openLogin();
        login.findViewById(R.id.login_button).performClick();

        // The login button starts the Facebook screen for a result, which the test answers with
        // RESULT_OK carrying a token and an expiry.
        ShadowActivity.IntentForResult facebook = shadowOf(login).getNextStartedActivityForResult();
        // expires is milliseconds since the epoch, as the callers compute it from
        // System.currentTimeMillis.
        Intent result = new Intent().putExtra("access_token", "fb-token").putExtra("expires", expires);
        shadowOf(login).receiveResult(facebook.intent, Activity.RESULT_OK, result);
        return login;
    }

    @Test
    public void facebookLoginIsExchangedForAppToken() throws Exception {
        // Expiry one hour (3600000 ms) ahead, which the server accepts.
        LoginActivity login = facebookLogin(System.currentTimeMillis() + 3600000);

        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The server keys an account made from a Facebook token by the word facebook followed by
        // that token.
        assertEquals(server.tokenOf("facebook fb-token"), prefs().getString("token", ""));
        waitFor(() -> server.devices.containsValue("facebook fb-token"));
    }

    @Test
    public void refusedOrFailedFacebookExchangeShowsErrorAndStays() throws Exception {
        // An expiry one second in the past makes the server refuse the exchange.
        LoginActivity refused = facebookLogin(System.currentTimeMillis() - 1000);
        waitFor(() -> label(refused).equals("Could not sign in with Facebook. Please try again."));

        server.stop();
        // The same label text appears when the server cannot be reached at all.
        LoginActivity failed = facebookLogin(System.currentTimeMillis() + 3600000);
        waitFor(() -> label(failed).equals("Could not sign in with Facebook. Please try again."));
        assertFalse(refused.isFinishing() || failed.isFinishing());
        assertFalse(prefs().contains("token"));
    }
}

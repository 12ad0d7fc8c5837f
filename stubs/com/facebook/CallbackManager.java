// Stand-in for the Facebook SDK, a sign-in and share service that is not rebuilt here (see README).
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands the result of a Facebook screen to the callback registered for its request code:
 * RESULT_OK with data gives onSuccess, RESULT_CANCELED onCancel, anything else onError.
 */
public class CallbackManager {

    /** Reads what onSuccess receives from the data of a successful result. */
    public interface ResultReader<T> {
        T read(Intent data);
    }

    private final Map<Integer, Registration<?>> registrations = new HashMap<>();

    /**
     * The SDK's CallbackManager is an interface, and callbacks are registered through LoginManager
     * or the login button rather than with a reader like this.
     */
    public <T> void register(int requestCode, FacebookCallback<T> callback, ResultReader<T> reader) {
        registrations.put(requestCode, new Registration<>(callback, reader));
    }

    /** Returns false when the result is not a Facebook screen's. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Registration<?> registration = registrations.get(requestCode);
        if (registration == null) {
            return false;
        }
        registration.deliver(resultCode, data);
        return true;
    }

    private static final class Registration<T> {
        private final FacebookCallback<T> callback;
        private final ResultReader<T> reader;

        Registration(FacebookCallback<T> callback, ResultReader<T> reader) {
            this.callback = callback;
            this.reader = reader;
        }

        void deliver(int resultCode, Intent data) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                callback.onSuccess(reader.read(data));
            } else if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else {
                callback.onError(new FacebookException("Facebook screen failed: result " + resultCode));
            }
        }
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}

// Stand-in for the Facebook SDK, a sign-in and share service that is not rebuilt here (see README).
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}

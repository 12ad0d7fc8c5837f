// Stand-in for the Facebook SDK, a sign-in and share service that is not rebuilt here (see README).
package com.facebook;

import java.util.Date;

public final class AccessToken {
    private final String token;
    private final Date expires;

    /**
     * This constructor takes only the token string and expiry, unlike the SDK's AccessToken, which
     * also needs application and user ids and permissions.
     */
    public AccessToken(String token, Date expires) {
        this.token = token;
        this.expires = expires;
    }

    public String getToken() {
        return token;
    }

    public Date getExpires() {
        return expires;
    }
}

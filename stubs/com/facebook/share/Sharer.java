// Stand-in for the Facebook SDK, a sign-in and share service that is not rebuilt here (see README).
package com.facebook.share;

public interface Sharer {
    final class Result {
    }
}

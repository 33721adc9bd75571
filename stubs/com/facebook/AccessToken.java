// Stand-in for the Facebook Android SDK's AccessToken: no Facebook sign-in is available here, so
// nobody is signed in (the current token is null) unless a test sets one with setCurrentAccessToken.
package com.facebook;

import java.util.Date;

public final class AccessToken {

    private static AccessToken sCurrentAccessToken;

    private final String mToken;
    private final Date mExpires;

    public AccessToken(String token, Date expires) {
        mToken = token;
        mExpires = expires;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return sCurrentAccessToken;
    }

    /** Replaces the current token and tells every tracking AccessTokenTracker (on the main looper). */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken oldAccessToken;
        synchronized (AccessToken.class) {
            oldAccessToken = sCurrentAccessToken;
            sCurrentAccessToken = accessToken;
        }
        AccessTokenTracker.notifyChanged(oldAccessToken, accessToken);
    }

    public String getToken() {
        return mToken;
    }

    public boolean isExpired() {
        return new Date().after(mExpires);
    }
}

// Stand-in for the Facebook Android SDK's LoginManager: logging out clears the current AccessToken.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginManager {

    private static final LoginManager sInstance = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return sInstance;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}

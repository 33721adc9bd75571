// Stand-in for the Pushy SDK's Pushy: there is no Pushy service here. register hands out a device
// token made once per install (random hex, kept in the app's "pushy" SharedPreferences file);
// listen does nothing, as no pushes can arrive.
package me.pushy.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

import me.pushy.sdk.util.exceptions.PushyException;

public final class Pushy {

    private static final String PREFS_NAME = "pushy";
    private static final String PREF_DEVICE_TOKEN = "device_token";

    private Pushy() {
    }

    public static void listen(Context context) {
    }

    public static synchronized String register(Context context) throws PushyException {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = preferences.getString(PREF_DEVICE_TOKEN, null);
        if (token == null) {
            byte[] bytes = new byte[11];
            new SecureRandom().nextBytes(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format("%02x", b));
            }
            token = hex.toString();
            preferences.edit().putString(PREF_DEVICE_TOKEN, token).commit();
        }
        return token;
    }
}

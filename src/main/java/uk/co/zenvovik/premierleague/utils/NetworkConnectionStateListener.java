/*
 * Callbacks for going online or offline, plus a stop query for a thread.
 */
package uk.co.zenvovik.premierleague.utils;

public interface NetworkConnectionStateListener {
    void onOnline();

    void onOffline();

    boolean threadShouldStop();
}

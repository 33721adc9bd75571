package uk.co.zenvovik.premierleague.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the current connection type and watches it for changes on a worker thread.
 */
public class NetworkHelper {

    private static String LOG_TAG = NetworkHelper.class.getName();

    /**
     * Time between two tests of the network worker.
     */
    private static final long NETWORK_TEST_INTERVAL_MS = 5000;

    public enum NetworkType {NoNetwork, WiFi, Mobile}

    /**
     * WiFi for a connected Wi-Fi network, Mobile for any other connected network, NoNetwork when
     * nothing is connected.
     */
    public static NetworkType TestNetwork(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo == null || !networkInfo.isConnected()) {
            return NetworkType.NoNetwork;
        }

        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return NetworkType.WiFi;
        }

        return NetworkType.Mobile;
    }

    /**
     * Starts a thread that tests the network every NETWORK_TEST_INTERVAL_MS. It reports the first
     * result, then every change between online and offline, until listener.threadShouldStop()
     * returns true.
     */
    public static void RunNetworkTestWorker(final NetworkConnectionStateListener listener, Context context) {
        final Context appContext = context.getApplicationContext();

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                Boolean wasOnline = null;

                while (!listener.threadShouldStop()) {
                    boolean isOnline = TestNetwork(appContext) != NetworkType.NoNetwork;

                    if (wasOnline == null || wasOnline != isOnline) {
                        if (isOnline) {
                            listener.onOnline();
                        } else {
                            listener.onOffline();
                        }
                        wasOnline = isOnline;
                    }

                    try {
                        Thread.sleep(NETWORK_TEST_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        Log.i(LOG_TAG, "RunNetworkTestWorker - interrupted");
                        return;
                    }
                }
            }
        });
        worker.start();
    }
}

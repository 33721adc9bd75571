/*
 * Application-wide hub that, when the process starts, sets up crash reporting, a shared Picasso
 * image loader, the sound and sticker managers and preference storage, then hands them out through
 * static getters. It receives every activity's start and stop callbacks. From these it keeps one
 * static boolean per activity type and a count of started activities, and that count decides when
 * the background sound service is started and stopped. A connectivity broadcast receiver and a
 * check when MainActivity is created keep a cached network type current. All state is static, so
 * the getters return null or defaults until onCreate has run.
 */
package uk.co.zenvovik.premierleague;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

import uk.co.zenvovik.premierleague.persistance.SharedPreferencesProvider;
import uk.co.zenvovik.premierleague.services.SoundService;
import uk.co.zenvovik.premierleague.ui.AlbumActivity;
import uk.co.zenvovik.premierleague.ui.AlbumsActivity;
import uk.co.zenvovik.premierleague.ui.BagsActivity;
import uk.co.zenvovik.premierleague.ui.BurnGameCoachListActivity;
import uk.co.zenvovik.premierleague.ui.BurnGameCoachStickerActivity;
import uk.co.zenvovik.premierleague.ui.BuyCreditsActivity;
import uk.co.zenvovik.premierleague.ui.CreditsActivity;
import uk.co.zenvovik.premierleague.ui.ExchangeNFCActivity;
import uk.co.zenvovik.premierleague.ui.FriendsActivity;
import uk.co.zenvovik.premierleague.ui.GamesActivity;
import uk.co.zenvovik.premierleague.ui.GamesInfoActivity;
import uk.co.zenvovik.premierleague.ui.LoginActivity;
import uk.co.zenvovik.premierleague.ui.MainActivity;
import uk.co.zenvovik.premierleague.ui.NewPackActivity;
import uk.co.zenvovik.premierleague.ui.PlayerRankActivity;
import uk.co.zenvovik.premierleague.ui.RegistrationActivity;
import uk.co.zenvovik.premierleague.ui.SearchFriendsActivity;
import uk.co.zenvovik.premierleague.ui.ShowNFCStickersActivity;
import uk.co.zenvovik.premierleague.ui.SplashActivity;
import uk.co.zenvovik.premierleague.ui.StickerAlbumActivity;
import uk.co.zenvovik.premierleague.ui.StickerInfoActivity;
import uk.co.zenvovik.premierleague.ui.StickersActivity;
import uk.co.zenvovik.premierleague.ui.TabbedMakeOfferActivity;
import uk.co.zenvovik.premierleague.ui.TabbedOfferDetailsActivity;
import uk.co.zenvovik.premierleague.ui.TabbedOffersActivity;
import uk.co.zenvovik.premierleague.ui.TapGameActivity;
import uk.co.zenvovik.premierleague.ui.UserProfileActivity;
import uk.co.zenvovik.premierleague.ui.WorldCupActivity;
import uk.co.zenvovik.premierleague.utils.Log;
import uk.co.zenvovik.premierleague.utils.NetworkHelper;
import uk.co.zenvovik.premierleague.utils.ServiceTools;
import uk.co.zenvovik.premierleague.utils.SoundManager;
import uk.co.zenvovik.premierleague.utils.StickerManager;

/**
 * Extends MultiDexApplication so the app can go past the single dex method limit, and registers
 * itself as the lifecycle listener for its own activities.
 */
public class StickersApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {
    private static String LOG_TAG = StickersApplication.class.getName();

    /**
     * Set once in onCreate; the static getters below share these instances with the rest of the
     * app.
     */
    private static SoundManager mSoundManager;
    private static SoundService mSoundService;
    private static StickerManager mStickerManager;
    private static Picasso mPicasso;
    /**
     * Starts as NoNetwork and is overwritten in onCreate, on each connectivity broadcast and
     * whenever a MainActivity is created.
     */
    private static NetworkHelper.NetworkType mNetworkType = NetworkHelper.NetworkType.NoNetwork;

    /**
     * Only changed through setUserValidated; nothing in this class sets it on its own, and it is
     * not persisted, so a new process starts with false.
     */
    private static boolean mIsUserValidated;

    /**
     * One flag per activity type, set true in onActivityStarted and false in onActivityStopped.
     * True means the screen is between onStart and onStop, not merely created. Being a boolean and
     * not a count, each flag reflects the most recent start or stop of any instance of that type.
     */
    private static boolean mIsAlbumsActivityRunning;
    private static boolean mIsAlbumActivityRunning;
    private static boolean mIsTapGameActivityRunning;
    private static boolean mIsMainActivityRunning;
    private static boolean mIsStickersActivityRunning;
    private static boolean mIsNewPackActivityRunning;
    private static boolean mIsLoginActivityRunning;
    private static boolean mIsStickerAlbumActivityRunning;
    private static boolean mIsBuyCreditsActivityRunning;
    private static boolean mIsRegistrationActivityRunning;
    private static boolean mIsCreditsActivityRunning;
    private static boolean mIsUserProfileActivityRunning;
    private static boolean mIsShowNFCStickersActivityRunning;
    private static boolean mIsBagsActivityRunning;
    private static boolean mIsExchangeNFCActivityRunning;
    private static boolean mIsGamesActivityRunning;
    private static boolean mIsGamesInfoActivityRunning;
    private static boolean mIsStickerInfoActivityRunning;
    private static boolean mIsFriendsActivityRunning;
    private static boolean mIsTabbedOffersActivityRunning;
    private static boolean mIsSearchFriendsActivityRunning;
    private static boolean mIsBurnGameCoachListActivityRunning;
    private static boolean mIsBurnGameCoachStickerActivityRunning;
    private static boolean mIsTabbedMakeOfferActivityRunning;
    private static boolean mIsTabbedOfferDetailsActivityRunning;
    private static boolean mIsPlayerRankActivityRunning;
    private static boolean mIsWCGroupsActivityRunning;

    /**
     * Lets registerReceiver register at most once and lets onTerminate unregister only when
     * registered, since unregistering an unknown receiver throws IllegalArgumentException.
     */
    private boolean mBroadcastReceiverIsRegistered = false;

    /**
     * True once runSoundService has issued or skipped a start since the last stop; reset to false
     * in onCreate and in stopSoundService.
     */
    private static boolean soundServiceStarted;
    /**
     * Number of started activities other than SplashActivity and LoginActivity. Android starts the
     * next activity before stopping the previous one, so moving from screen A to screen B goes 1,
     * 2, 1. It only reaches 0 when no counted screen is left started.
     */
    private static int soundServiceActivityCount;

    /**
     * Base context captured in onCreate; returned by getContext and used for the network test in
     * onActivityCreated.
     */
    private static Context mContext;

    /**
     * Runs on each CONNECTIVITY_ACTION broadcast after registerReceiver. It replaces the cached
     * network type with a fresh NetworkHelper.TestNetwork result, so getNetworkType follows the
     * current connection without polling.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter adds only this action, so this check only matters if the receiver is ever
            // registered for more actions.
            if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
                mNetworkType = NetworkHelper.TestNetwork(context);
            }
        }
    };


    /**
     * Only logs the trim level; nothing held here is released in response.
     */
    @Override
    public void onTrimMemory (int level) {
        super.onTrimMemory(level);
        Log.i(LOG_TAG, "onTrimMemory: Level - " + level);
    }


    /**
     * Order matters here. mContext must be set before the first network test, and the lifecycle
     * callbacks must be registered before any activity starts so no start or stop is missed. The
     * sticker manager must exist before canUseFromAssets or getStickerManager is called.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Crashlytics is attached first so that failures in the rest of onCreate are reported.
        Fabric.with(this, new Crashlytics());

        mContext = this.getBaseContext();
        // First reading of the network type, using the base context stored just above.
        mNetworkType = NetworkHelper.TestNetwork(mContext);

        // Initialize the Picasso instance.
        mPicasso = new Picasso.Builder(this)
                .downloader(new OkHttpDownloader(this))
                .build();

        // From here on, every activity start and stop in this process calls back into this class.
        registerActivityLifecycleCallbacks(this);
        registerReceiver();
        mSoundManager = new SoundManager(this);
        mStickerManager = StickerManager.getInstance(this);
        // Parses the sticker data once at process start, before any activity asks the manager for
        // it.
        mStickerManager.parseStickers();
        // Resets the sound bookkeeping for the new process, so the first counted activity start
        // launches the service.
        soundServiceStarted = false;
        soundServiceActivityCount = 0;
        SharedPreferencesProvider.getInstance().init(this);
    }


    /**
     * Unregisters the connectivity receiver only when the flag shows it is registered, then clears
     * the flag so a repeat call does nothing.
     */
    @Override
    public void onTerminate() {
        if (mBroadcastReceiverIsRegistered) {
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiverIsRegistered = false;
        }

        super.onTerminate();
    }


    public static void setUserValidated(boolean isUserValidated) {
        mIsUserValidated = isUserValidated;
    }
    /**
     * Returns the Picasso built in onCreate, so all image loads share one instance and its
     * downloader; null before onCreate.
     */
    public static Picasso getPicasso() {
            return mPicasso;
        }
    public static boolean isUserValidated() {
            return mIsUserValidated;
        }
    public static boolean isMainActivityRunning() {
            return mIsMainActivityRunning;
        }
    public static boolean isAlbumActivityRunning() {
            return mIsAlbumActivityRunning;
        }
    public static boolean isFriendsActivityRunning() {
        return mIsFriendsActivityRunning;
    }
    public static boolean isTabbedOffersActivityRunning() {
        return mIsTabbedOffersActivityRunning;
    }
    public static boolean isPlayerRankActivityRunning() {
        return mIsPlayerRankActivityRunning;
    }
    public static boolean isWCGroupsActivityRunning() {
        return mIsWCGroupsActivityRunning;
    }
    public static SoundManager getSoundManager() {
        return mSoundManager;
    }
    /**
     * Holds whatever was last passed to setSoundService; null until then, and not cleared by
     * stopSoundService.
     */
    public static SoundService getSoundService() {
        return mSoundService;
    }
    public static void setSoundService(SoundService soundService) {
        mSoundService = soundService;
    }
    public static StickerManager getStickerManager() { return  mStickerManager; }

    /**
     * Tests the activity's type against each branch in order and returns the flag of the first
     * match, so a subclass gets the first branch it matches. Types with no branch here, including
     * MainActivity, AlbumActivity, FriendsActivity and TabbedOffersActivity, return false; their
     * flags are read through their own getters.
     */
    public static boolean isBaseActivityRunning(Activity activity) {
        if (activity instanceof StickersActivity) {
            return mIsStickersActivityRunning;
        } else if (activity instanceof NewPackActivity) {
            return mIsNewPackActivityRunning;
        } else if (activity instanceof AlbumsActivity) {
            return mIsAlbumsActivityRunning;
        } else if (activity instanceof LoginActivity) {
            return mIsLoginActivityRunning;
        } else if (activity instanceof StickerAlbumActivity) {
            return mIsStickerAlbumActivityRunning;
        } else if (activity instanceof BuyCreditsActivity) {
            return mIsBuyCreditsActivityRunning;
        } else if (activity instanceof TapGameActivity) {
            return mIsTapGameActivityRunning;
        } else if (activity instanceof RegistrationActivity) {
            return mIsRegistrationActivityRunning;
        } else if (activity instanceof CreditsActivity) {
            return mIsCreditsActivityRunning;
        } else if (activity instanceof UserProfileActivity) {
            return mIsUserProfileActivityRunning;
        } else if (activity instanceof ShowNFCStickersActivity) {
            return mIsShowNFCStickersActivityRunning;
        } else if (activity instanceof BagsActivity) {
            return mIsBagsActivityRunning;
        } else if (activity instanceof ExchangeNFCActivity) {
            return mIsExchangeNFCActivityRunning;
        } else if (activity instanceof GamesActivity) {
            return mIsGamesActivityRunning;
        } else if (activity instanceof GamesInfoActivity) {
            return mIsGamesInfoActivityRunning;
        } else if (activity instanceof StickerInfoActivity) {
            return mIsStickerInfoActivityRunning;
        } else if (activity instanceof SearchFriendsActivity) {
            return mIsSearchFriendsActivityRunning;
        } else if (activity instanceof BurnGameCoachListActivity) {
            return mIsBurnGameCoachListActivityRunning;
        } else if (activity instanceof BurnGameCoachStickerActivity) {
            return mIsBurnGameCoachStickerActivityRunning;
        } else if (activity instanceof TabbedMakeOfferActivity) {
            return mIsTabbedMakeOfferActivityRunning;
        } else if (activity instanceof TabbedOfferDetailsActivity) {
            return mIsTabbedOfferDetailsActivityRunning;
        } else if (activity instanceof PlayerRankActivity) {
            return mIsPlayerRankActivityRunning;
        } else if (activity instanceof WorldCupActivity) {
            return mIsWCGroupsActivityRunning;
        }

        return false;
    }



    /**
     * Returns the cached value, not a fresh test; the receiver and onActivityCreated decide how
     * current it is.
     */
    public static NetworkHelper.NetworkType getNetworkType () {
        return mNetworkType;
    }


    /**
     * Re-tests the network whenever a MainActivity is created, so the main screen sees a current
     * value even if no broadcast has arrived since onCreate.
     */
    @Override
    public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
        if (activity instanceof MainActivity) {
            mNetworkType = NetworkHelper.TestNetwork(mContext);
        }
    }

    /**
     * Counts the activity for the sound service before updating flags. The instanceof chain is
     * checked in order, so an activity matching an earlier branch sets only that branch's flag.
     */
    @Override
    public void onActivityStarted(final Activity activity) {
        Log.i(LOG_TAG, "onActivityStopped");
        this.runSoundService(activity);
        if (activity instanceof MainActivity) {
            mIsMainActivityRunning = true;
        } else if (activity instanceof AlbumActivity) {
            mIsAlbumActivityRunning = true;
        } else if (activity instanceof StickersActivity) {
            mIsStickersActivityRunning = true;
        } else if (activity instanceof NewPackActivity) {
            mIsNewPackActivityRunning = true;
        } else if (activity instanceof AlbumsActivity) {
            mIsAlbumsActivityRunning = true;
        } else if (activity instanceof LoginActivity) {
            mIsLoginActivityRunning = true;
        } else if (activity instanceof StickerAlbumActivity) {
            mIsStickerAlbumActivityRunning = true;
        } else if (activity instanceof BuyCreditsActivity) {
            mIsBuyCreditsActivityRunning = true;
        } else if (activity instanceof TapGameActivity) {
            mIsTapGameActivityRunning = true;
        } else if (activity instanceof RegistrationActivity) {
            mIsRegistrationActivityRunning = true;
        } else if (activity instanceof CreditsActivity) {
            mIsCreditsActivityRunning = true;
        } else if (activity instanceof UserProfileActivity) {
            mIsUserProfileActivityRunning = true;
        } else if (activity instanceof ShowNFCStickersActivity) {
            mIsShowNFCStickersActivityRunning = true;
        } else if (activity instanceof BagsActivity) {
            mIsBagsActivityRunning = true;
        } else if (activity instanceof ExchangeNFCActivity) {
            mIsExchangeNFCActivityRunning = true;
        } else if (activity instanceof GamesActivity) {
            mIsGamesActivityRunning = true;
        } else if (activity instanceof GamesInfoActivity) {
            mIsGamesInfoActivityRunning = true;
        } else if (activity instanceof StickerInfoActivity) {
            mIsStickerInfoActivityRunning = true;
        } else if (activity instanceof FriendsActivity) {
            mIsFriendsActivityRunning = true;
        } else if (activity instanceof TabbedOffersActivity) {
            mIsTabbedOffersActivityRunning = true;
        } else if (activity instanceof SearchFriendsActivity) {
            mIsSearchFriendsActivityRunning = true;
        } else if (activity instanceof BurnGameCoachListActivity) {
            mIsBurnGameCoachListActivityRunning = true;
        } else if (activity instanceof BurnGameCoachStickerActivity) {
            mIsBurnGameCoachStickerActivityRunning = true;
        } else if (activity instanceof TabbedOfferDetailsActivity) {
            mIsTabbedOfferDetailsActivityRunning = true;
        } else if (activity instanceof TabbedMakeOfferActivity) {
            mIsTabbedMakeOfferActivityRunning = true;
        } else if (activity instanceof PlayerRankActivity) {
            mIsPlayerRankActivityRunning = true;
        } else if (activity instanceof WorldCupActivity) {
            mIsWCGroupsActivityRunning = true;
        }
    }

    /**
     * Resume and pause are not tracked; the running flags measure only from start to stop.
     */
    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    /**
     * Mirror of onActivityStarted: it decrements the sound count, possibly stopping the service,
     * then clears the flag that onActivityStarted set for the same type.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        Log.i(LOG_TAG, "onActivityStopped");
        this.stopSoundService(activity);
        if (activity instanceof MainActivity) {
            mIsMainActivityRunning = false;
        } else if (activity instanceof AlbumActivity) {
            mIsAlbumActivityRunning = false;
        } else if (activity instanceof StickersActivity) {
            mIsStickersActivityRunning = false;
        } else if (activity instanceof NewPackActivity) {
            mIsNewPackActivityRunning = false;
        } else if (activity instanceof AlbumsActivity) {
            mIsAlbumsActivityRunning = false;
        } else if (activity instanceof LoginActivity) {
            mIsLoginActivityRunning = false;
        } else if (activity instanceof StickerAlbumActivity) {
            mIsStickerAlbumActivityRunning = false;
        } else if (activity instanceof BuyCreditsActivity) {
            mIsBuyCreditsActivityRunning = false;
        } else if (activity instanceof TapGameActivity) {
            mIsTapGameActivityRunning = false;
        } else if (activity instanceof RegistrationActivity) {
            mIsRegistrationActivityRunning = false;
        } else if (activity instanceof CreditsActivity) {
            mIsCreditsActivityRunning = false;
        } else if (activity instanceof UserProfileActivity) {
            mIsUserProfileActivityRunning = false;
        } else if (activity instanceof ShowNFCStickersActivity) {
            mIsShowNFCStickersActivityRunning = false;
        } else if (activity instanceof BagsActivity) {
            mIsBagsActivityRunning = false;
        } else if (activity instanceof ExchangeNFCActivity) {
            mIsExchangeNFCActivityRunning = false;
        } else if (activity instanceof GamesActivity) {
            mIsGamesActivityRunning = false;
        } else if (activity instanceof GamesInfoActivity) {
            mIsGamesInfoActivityRunning = false;
        } else if (activity instanceof StickerInfoActivity) {
            mIsStickerInfoActivityRunning = false;
        } else if (activity instanceof FriendsActivity) {
            mIsFriendsActivityRunning = false;
        } else if (activity instanceof TabbedOffersActivity) {
            mIsTabbedOffersActivityRunning = false;
        } else if (activity instanceof SearchFriendsActivity) {
            mIsSearchFriendsActivityRunning = false;
        } else if (activity instanceof BurnGameCoachListActivity) {
            mIsBurnGameCoachListActivityRunning = false;
        } else if (activity instanceof BurnGameCoachStickerActivity) {
            mIsBurnGameCoachStickerActivityRunning = false;
        } else if (activity instanceof TabbedOfferDetailsActivity) {
            mIsTabbedOfferDetailsActivityRunning = false;
        } else if (activity instanceof TabbedMakeOfferActivity) {
            mIsTabbedMakeOfferActivityRunning = false;
        } else if (activity instanceof PlayerRankActivity) {
            mIsPlayerRankActivityRunning = false;
        } else if (activity instanceof WorldCupActivity) {
            mIsWCGroupsActivityRunning = false;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * The synchronized check-then-set keeps two callers from registering the receiver twice; here
     * it is called only from onCreate.
     */
    private synchronized void registerReceiver() {
        if (!mBroadcastReceiverIsRegistered) {
            // Start watching for network changes
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // Registered on the application, so the receiver stays active for the life of the
            // process unless onTerminate removes it.
            registerReceiver(mBroadcastReceiver, filter);
            mBroadcastReceiverIsRegistered = true;
        }
    }

    /**
     * Delegates to the sticker manager created in onCreate; a call before then throws
     * NullPointerException because mStickerManager is still null.
     */
    public static boolean canUseFromAssets(String key, double requiredVersion) {
        return mStickerManager.canUseFromAssets(key, requiredVersion);
    }

    /**
     * Returns the base context stored in onCreate, or null before that.
     */
    public static Context getContext() {
        return mContext;
    }

    /**
     * Called from onActivityStarted. Splash and login screens are left out of both the count and
     * the start, so sound begins with the first other screen. Example: with count 0 and the flag
     * false, MainActivity starts, the count becomes 1 and the service is started. When the next
     * screen starts, the count becomes 2 and nothing is started, because the flag is already true.
     */
    public void runSoundService(Activity activity) {
        if (!(activity instanceof SplashActivity) &&
            !(activity instanceof LoginActivity)) {
            // Start SoundService
            soundServiceActivityCount++;
            Log.i(LOG_TAG, "soundServiceActivityCount" + soundServiceActivityCount);
            Log.i(LOG_TAG, "soundServiceStarted" + soundServiceStarted);
            if (!soundServiceStarted) {
                try {
                    // Skips startService when ServiceTools already reports a running SoundService;
                    // either way the flag below is set.
                    if (!ServiceTools.isServiceRunning(this, SoundService.class)) {
                        Log.i(LOG_TAG, "Starting service " + SoundService.class.getName() + "...");
                        startService(new Intent(this, SoundService.class));
                        Log.i(LOG_TAG, "Service " + SoundService.class.getName() + " is started!");
                    }
                } catch (Exception ex) {
                    // A failed start is logged and not retried. The flag is still set below, so
                    // later starts skip this block until stopSoundService clears it.
                    Log.e(LOG_TAG, "startService - " + SoundService.class.getName() + " - " + ex.getMessage(), ex);
                }
                soundServiceStarted = true;
            }
        }
    }

    /**
     * Called from onActivityStopped; it leaves out the same two screens as runSoundService so the
     * increments and decrements stay balanced.
     */
    public void stopSoundService(Activity activity) {
        if (!(activity instanceof SplashActivity) &&
            !(activity instanceof LoginActivity)) {
            // Stop SoundService
            soundServiceActivityCount--;
            if (soundServiceStarted) {
                // Reads the background music switch from the stickersSharedPrefs file; a missing
                // key counts as disabled.
                SharedPreferences preferences = getSharedPreferences("stickersSharedPrefs", MODE_PRIVATE);
                boolean backgroundMusicChecked = preferences.getBoolean("backgroundMusicEnabled", false);
                // Stops the service when no counted activity remains started or music is switched
                // off. With music on, going from A to B gives a count of 2 then 1 and the service
                // keeps running; leaving the last counted screen drops it to 0 and stops it. With
                // music off, the first counted stop ends the service, and the next counted start
                // launches it again because the flag was cleared.
                if (soundServiceActivityCount == 0 || !backgroundMusicChecked) {
                    stopService(new Intent(this, SoundService.class));
                    soundServiceStarted = false;
                }
            }
        }
    }
}

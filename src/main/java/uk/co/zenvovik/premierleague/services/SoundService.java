/*
 * Plays looping background music and short one-off sound effects from raw resources inside an
 * Android Service that can be both started and bound. The constructor hands the instance to
 * StickersApplication, onCreate prepares the looping music player, and onStartCommand starts it
 * only when the "backgroundMusicEnabled" preference is true. Effects come either from playEffect
 * or from the PLAY_SOUND local broadcast, which broadcastReceiver handles only after
 * registerReceiver has run, and both paths build their players through createPlayer. mPlayer and
 * mEffectsPlayer are shared fields that the error, completion and teardown handlers reset to null,
 * so each use checks for null first.
 */
package uk.co.zenvovik.premierleague.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.StickersApplication;
import uk.co.zenvovik.premierleague.utils.Log;

public class SoundService extends Service implements MediaPlayer.OnErrorListener {

    private static String LOG_TAG = "uk.co.zenvovik.premierleague.services.SoundService";
    MediaPlayer mPlayer;
    MediaPlayer mEffectsPlayer;

    private final IBinder mBinder = new ServiceBinder();
    /**
     * Receives the playback position in milliseconds each time pauseMusic pauses the music.
     */
    private int length = 0;
    /**
     * Lets registerReceiver add the receiver to LocalBroadcastManager at most once.
     */
    private boolean broadcastReceiverIsRegistered = false;

    public class ServiceBinder extends Binder {
        SoundService getService() {
            return SoundService.this;
        }
    }

    public SoundService() {
        // Runs when the system instantiates the service, which is before onCreate, so the music
        // player does not exist yet.
        StickersApplication.setSoundService(this);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "SoundService.PLAY_SOUND":
                    // Stays -1 when the extra is missing or is not a decimal integer, because
                    // parseInt throws NumberFormatException for both, and createPlayer then
                    // returns null so nothing plays.
                    int soundFileId = -1;
                    try {
                        soundFileId = Integer.parseInt(intent.getStringExtra("PlaySoundData.SOUND_FILE_ID"));
                    } catch (NumberFormatException e) {
                        // Bad input
                    }
                    // The extra carries a raw resource id as a string, and the effect is created
                    // non-looping.
                    mEffectsPlayer = createPlayer(soundFileId, false);
                    if (mEffectsPlayer != null) {
                        mEffectsPlayer.start();
                    }
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // MediaPlayer.create returns null when the resource cannot be prepared, which is why every
        // later use checks mPlayer.
        mPlayer = android.media.MediaPlayer.create(this, R.raw.listing_bags);
        if (mPlayer != null) {
            mPlayer.setOnErrorListener(this);
            mPlayer.setLooping(true);
            mPlayer.setVolume(100, 100);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences prefs = this.getSharedPreferences("stickersSharedPrefs", Context.MODE_PRIVATE);
        boolean shouldPlayMusic = prefs.getBoolean("backgroundMusicEnabled", false);
        // Music stays silent unless the preference exists and is true, since it defaults to false.
        // START_STICKY asks the system to recreate the service if its process is killed.
        if (shouldPlayMusic && mPlayer != null) {
            mPlayer.start();
        }
        return START_STICKY;
    }

    public void pauseMusic() {
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
                length = mPlayer.getCurrentPosition();
            }
        }
    }

    public void resumeMusic() {
        SharedPreferences prefs = this.getSharedPreferences("stickersSharedPrefs", Context.MODE_PRIVATE);
        boolean shouldPlayMusic = prefs.getBoolean("backgroundMusicEnabled", false);
    }

    public void stopMusic() {
        if (mPlayer == null) {
            return;
        }
        // After this the player is gone, so later onStartCommand calls play nothing until a new
        // service instance runs onCreate again.
        mPlayer.stop();
        mPlayer.release();
        mPlayer = null;
    }

    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "onDestroy");
        super.onDestroy();
        // Effects are torn down before music. Exceptions from stop or release are swallowed so
        // that the finally block always clears the field.
        stopEffect();
        if (mPlayer != null) {
            try {
                mPlayer.stop();
                mPlayer.release();
            } catch (Exception e) {
            } finally {
                mPlayer = null;
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mPlayer != null) {
            try {
                mPlayer.stop();
                mPlayer.release();
            } catch (Exception e) {
            } finally {
                mPlayer = null;
            }
        }
        // Returning false tells MediaPlayer the error was not handled, which makes it call any
        // completion listener; the music player has none.
        return false;
    }

    /**
     * Synchronized together with the flag so that two callers cannot register the same receiver
     * twice.
     */
    private synchronized void registerReceiver() {
        if (!broadcastReceiverIsRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("SoundService.PLAY_SOUND");
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
            broadcastReceiverIsRegistered = true;
        }
    }

    public void playEffect(final int fileId) {
        Log.i(LOG_TAG, "playEffect");
        SharedPreferences prefs = this.getSharedPreferences("stickersSharedPrefs", Context.MODE_PRIVATE);
        // Unlike background music, effects default to enabled when the preference has never been
        // set.
        boolean shouldPlayEffect = prefs.getBoolean("gameSoundsEnabled", true);
        Log.i(LOG_TAG, "shouldPlayEffect " + shouldPlayEffect);
        if (!shouldPlayEffect) {
            return;
        }
        // While an earlier effect is still held, the call plays nothing; the field is cleared only
        // by completion, an error or stopEffect.
        if (mEffectsPlayer == null) {
            Log.i(LOG_TAG, "mEffectsPlayer null");
            try {
                mEffectsPlayer = createPlayer(fileId, false);
                if (mEffectsPlayer == null) {
                    return;
                }

                // Releasing and nulling the player on completion frees the field so the next
                // playEffect can create a new player.
                mEffectsPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        Log.i(LOG_TAG, "onCompletion");
                        try {
                            mEffectsPlayer.release();
                        } catch (Exception e) {
                        } finally {
                            mEffectsPlayer = null;
                        }
                    }
                });
                mEffectsPlayer.start();
            } catch (Exception e) {
                // Any failure while creating or starting the effect is logged, and the call
                // returns normally.
                Log.e(LOG_TAG, "Start Effect error", e);
            }
        }
    }

    public void stopEffect() {
        if (mEffectsPlayer == null) {
            return;
        }
        try {
            // stop can throw when the player is in a state that does not allow stopping, so the
            // finally block still clears the field.
            mEffectsPlayer.stop();
            mEffectsPlayer.release();
        } catch (Exception e) {
        } finally {
            mEffectsPlayer = null;
        }
    }

    private MediaPlayer createPlayer(int fileId, boolean looping) {
        Log.i(LOG_TAG, "fileId " + fileId);
        // A negative id, such as the -1 left by a failed parse, returns null without calling
        // MediaPlayer.create.
        if (fileId < 0) {
            return null;
        }
        final MediaPlayer finalPlayer = android.media.MediaPlayer.create(this, fileId);
        if (finalPlayer != null) {
            finalPlayer.setLooping(looping);
            finalPlayer.setVolume(100, 100);

            finalPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    if (finalPlayer != null) {
                        // The identity check clears the shared field only if it still points at
                        // this player, so a newer effect is left untouched.
                        if (mEffectsPlayer == finalPlayer) {
                            mEffectsPlayer = null;
                        }
                        finalPlayer.stop();
                        finalPlayer.release();
                    }
                    // Returning true marks the error as handled, so no completion callback
                    // follows.
                    return true;
                }
            });
        }
        return finalPlayer;
    }


}

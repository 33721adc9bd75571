/*
 * Shows a settings screen with three switches, each bound to a boolean in the
 * "stickersSharedPrefs" preferences file. onResume reads the stored values, and initializeControls
 * then sets each switch and attaches a listener that writes any change straight back through
 * saveUserSettingBoolean. The background music switch also starts or stops the application's sound
 * service, but it is disabled here, so the user cannot toggle it on this screen. Values are
 * reloaded on every resume, so changes made elsewhere show when the screen returns.
 */
package uk.co.zenvovik.premierleague.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.StickersApplication;

public class SettingsActivity extends BaseActivity {

    private static String LOG_TAG = SettingsActivity.class.getCanonicalName();

    private boolean mBackgroundMusicSwitchActive;
    private boolean mGameSoundsSwitchActive;
    private boolean mFriendSuggestionsSwitchActive;

    private SwitchCompat mBackgroundMusicSwitch;
    private SwitchCompat mGameSoundsSwitch;
    private SwitchCompat mFriendSuggestionsSwitch;

    private SharedPreferences sharedPref;

    @Override
    protected void connectionStateChanged(boolean connected) {

    }

    @Override
    protected void customBroadcastActionReceived(Intent intent) {

    }

    @Override
    protected void notifyAdapterItemChanged(int adapterId) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_settings);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // These defaults apply when a key has never been stored: background music off, game sounds
        // on, friend suggestions on. This must run before initializeControls, which reads these
        // fields and whose listeners write through sharedPref.
        sharedPref = getSharedPreferences("stickersSharedPrefs", Context.MODE_PRIVATE);
        mBackgroundMusicSwitchActive = sharedPref.getBoolean("backgroundMusicEnabled", false);
        mGameSoundsSwitchActive =  sharedPref.getBoolean("gameSoundsEnabled", true);
        mFriendSuggestionsSwitchActive =  sharedPref.getBoolean("show_fb_dialog", true);

        initializeControls();
    }

    private void initializeControls() {
        mBackgroundMusicSwitch = (SwitchCompat) this.findViewById(R.id.background_music_switch_button);
        mBackgroundMusicSwitch.setEnabled(false);
        // setChecked runs before the listener is attached, so loading the stored value neither
        // writes it back nor touches the sound service.
        mBackgroundMusicSwitch.setChecked(mBackgroundMusicSwitchActive);
        mBackgroundMusicSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mBackgroundMusicSwitchActive = isChecked;
                saveUserSettingBoolean("backgroundMusicEnabled", mBackgroundMusicSwitchActive);
                StickersApplication app = (StickersApplication) getApplication();
                if(mBackgroundMusicSwitchActive) {
                    app.runSoundService(SettingsActivity.this);
                } else {
                    app.stopSoundService(SettingsActivity.this);
                }
            }
        });

        // The game sounds and friend suggestions switches only store their value; nothing else on
        // this screen reacts to them.
        mGameSoundsSwitch = (SwitchCompat) this.findViewById(R.id.game_sounds_switch_button);
        mGameSoundsSwitch.setChecked(mGameSoundsSwitchActive);
        mGameSoundsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mGameSoundsSwitchActive = isChecked;
                saveUserSettingBoolean("gameSoundsEnabled", mGameSoundsSwitchActive);
            }
        });

        mFriendSuggestionsSwitch = (SwitchCompat) this.findViewById(R.id.friend_suggestions_switch_button);
        mFriendSuggestionsSwitch.setChecked(mFriendSuggestionsSwitchActive);
        mFriendSuggestionsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mFriendSuggestionsSwitchActive = isChecked;
                saveUserSettingBoolean("show_fb_dialog", mFriendSuggestionsSwitchActive);
            }
        });
    }

    /**
     * Writes one boolean under key. commit writes synchronously on the calling UI thread, so the
     * value is stored before the listener returns. It relies on sharedPref having been set in
     * onResume.
     */
    private void saveUserSettingBoolean(String key, boolean value) {

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
}

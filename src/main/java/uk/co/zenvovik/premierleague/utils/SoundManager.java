/*
 * Plays short sound effects through one SoundPool of at most six simultaneous streams. Each sound
 * is registered once with addSound under a caller-chosen index that maps to the pool's sample id.
 * playSound and playLoopedSound look that index up, and the looped form also records its stream id
 * so that stopSound can end it. Each play takes its volume from the current system stream volume
 * as a fraction of that stream's maximum.
 */
package uk.co.zenvovik.premierleague.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import java.util.HashMap;

public class SoundManager
{
	private SoundPool mSoundPool;
	private AudioManager mAudioManager;
	private Context mContext;
	private HashMap<Integer,Integer> mSoundPoolMap;
	private HashMap<Integer,Integer> mStreamMap = new HashMap<Integer,Integer>();

	/**
	 * Constructor for the Sound Manager
	 * @param context
	 */
	public SoundManager(Context context)
	{
        mContext = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
            AudioAttributes audioAttrib = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_GAME)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.build();
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setAudioAttributes(audioAttrib).setMaxStreams(6);

            mSoundPool = builder.build();
        }
		else
		{
            mSoundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
        }
        mSoundPoolMap = new HashMap<Integer,Integer>();
        mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
    }
	
	/**
	 * addSound -- This function must be called to add each sound that will be played
	 */
	public void addSound(int index, int soundID)
	{
        // load returns a sample id at once but loads asynchronously, so a play issued before
        // loading ends may be silent. Reusing an index replaces the sample id stored earlier.
        mSoundPoolMap.put(index, mSoundPool.load(mContext, soundID, 1));
    }
	
	/**
	 * playSound() - This function is used to play any of the sounds previously added
	 * using the add Sound() function.
	 */
	public void playSound(int index)
	{
		// Scaled by the ring stream: for example, ring volume 5 of a maximum of 7 gives about 0.71
		// on both channels. The index must have been added first, or the null lookup fails when it
		// is unboxed.
		float streamVolumeCurrent = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
		float streamVolumeMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
		float volume = streamVolumeCurrent / streamVolumeMax;

        mSoundPool.play(mSoundPoolMap.get(index), volume, volume, 1, 0, 1f);
    }

	/**
	 * playLoopedSound
	 * @param index
	 */
	public void playLoopedSound(int index)
	{
		float streamVolumeCurrent = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float streamVolumeMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float volume = streamVolumeCurrent / streamVolumeMax;

        // A loop count of -1 repeats until stopped. The new stream id replaces any id stored for
        // this index, so stopSound reaches only the latest loop.
        mStreamMap.put(index, mSoundPool.play(mSoundPoolMap.get(index), volume, volume, 1, -1, 1f));
    }
	
	/**
	 * stopSound
	 * @param index
	 */
	public void stopSound(int index)
	{
        // remove makes a second stopSound for the same index do nothing.
        Integer streamId = mStreamMap.remove(index);
        if (streamId != null)
        {
            mSoundPool.stop(streamId);
        }
    }

}

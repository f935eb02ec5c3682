/*
 * Plays sounds through one shared SoundPool, which must be assigned before play is called, and
 * stops the previous stream first so only the latest sound is heard.
 */
package com.calvavia.anyalltaxi.driver.pohanggi;

import android.media.SoundPool;

public class Sound {
	public static SoundPool soundPool = null;
	
	public static int SOUND_NOTICE = 0;
	public static int SOUND_CALL = 0;
	public static int SOUND_CANCEL = 0;
	public static int SOUND_SAFE = 0;
	public static int SOUND_SUCCESS = 0;
	public static int SOUND_FAIL = 0;
	
	/**
	 * Holds the stream id from the last play call; 0 means there is nothing to stop, which also
	 * covers a failed play because SoundPool.play then returns 0.
	 */
	private static int SOUND_LAST_PLAY_ID = 0;
	
	public static void play(int soundID, float leftVolume, float rightVolume, int priority, int loop, float rate) {
		stop();
		
		SOUND_LAST_PLAY_ID = soundPool.play(soundID, leftVolume, rightVolume, priority, loop, rate);
	}
	
	public static void stop() {
		if( SOUND_LAST_PLAY_ID > 0 ) {
			soundPool.stop(SOUND_LAST_PLAY_ID);
			SOUND_LAST_PLAY_ID = 0;
		}
	}
}

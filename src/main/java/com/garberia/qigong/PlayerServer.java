/*
 * Plays short guide clips through a SoundPool that preloads four raw sounds under integer keys.
 * playSound remembers the id of the stream it started, so pause and stop act only on the most
 * recent clip; volume starts at the device's current music volume and release frees the pool.
 */
package com.garberia.qigong;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

/**
 * 导引音播放
 */
public class PlayerServer {

	private SoundPool soundPool;
	private HashMap<Integer, Integer> soundPoolMap;
	private Context context;
	private int streamId = 0;

	private int streamVolume = 10;// 默认的音量

	public PlayerServer(Context context) {
		this.context = context;
		initSounds();
	}

	public void initSounds() {
		// At most 4 streams play at once on the music stream; each load id is stored under the key
		// later passed to playSound.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		soundPoolMap = new HashMap<Integer, Integer>();
		soundPoolMap.put(1, soundPool.load(getContext(), R.raw.music1, 1));
		soundPoolMap.put(10, soundPool.load(getContext(), R.raw.music10, 1));
		soundPoolMap.put(2, soundPool.load(getContext(), R.raw.music2, 1));
		soundPoolMap.put(20, soundPool.load(getContext(), R.raw.music20, 1));

		AudioManager mgr = (AudioManager) getContext().getSystemService(
				Context.AUDIO_SERVICE);
		streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	private Context getContext() {
		return context;
	}

	public void playSound(int sound) {
		// The key must be 1, 10, 2 or 20; any other gives null, whose unboxing throws
		// NullPointerException. The clip plays once at priority 1 and normal rate.
		streamId = soundPool.play(soundPoolMap.get(sound), streamVolume,
				streamVolume, 1, 0, 1.0f);
	}

	public void pause() {
		soundPool.pause(streamId);
	}

	public void stop() {
		soundPool.stop(streamId);
	}

	public int getStreamVolume() {
		return streamVolume;
	}

	public void setStreamVolume(int streamVolume) {
		this.streamVolume = streamVolume;
	}

	public void release() {
		soundPool.release();
	}

}

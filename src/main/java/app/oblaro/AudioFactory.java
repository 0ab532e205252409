/*
 * Plays short sounds through one SoundPool per player, with pause and mute gating every play; each
 * raw sound is loaded into the pool on its first play and its sample id is cached, and muting or
 * reset replaces the pool, so sounds load again later.
 */
package app.oblaro;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import app.pelrovio.GameController;

/**
 * Creates the game's sound player. Its callers give AudioPlayer these meanings:
 * setVolume(id) plays the raw sound resource id once, setLooping(b) sets mute,
 * isPlaying() tells whether sound is muted, play() resumes after pause().
 */
public class AudioFactory {

	public static AudioPlayer getPlayer() {
		return new PoolPlayer(GameController.activity);
	}

	static class PoolPlayer implements AudioPlayer {
		private final Context context;
		private SoundPool pool;
		/**
		 * Raw resource id to this pool's sample id; release clears it, so ids from an old pool are
		 * never reused.
		 */
		private final SparseIntArray loaded = new SparseIntArray();
		private boolean muted = false, paused = false;

		PoolPlayer(Context context) {
			this.context = context;
			pool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
		}

		@Override
		public void play() {
			paused = false;
			if (pool != null) pool.autoResume();
		}

		@Override
		public void setVolume(int soundId) {
			if (muted || paused || pool == null) return;
			// -1 means the resource has no sample in the current pool yet.
			int id = loaded.get(soundId, -1);
			if (id == -1) {
				id = pool.load(context, soundId, 1);
				loaded.put(soundId, id);
			}
			pool.play(id, 1f, 1f, 1, 0, 1f);
		}

		@Override
		public void setLooping(boolean mute) {
			muted = mute;
			// Muting drops every loaded sample.
			if (mute) reset();
		}

		@Override
		public void pause() {
			paused = true;
			if (pool != null) pool.autoPause();
		}

		@Override
		public boolean isPlaying() {
			return muted;
		}

		@Override
		public void release() {
			if (pool != null) pool.release();
			pool = null;
			loaded.clear();
		}

		@Override
		public void reset() {
			// A released player stays without a pool.
			if (pool == null) return;
			release();
			pool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
		}
	}
}

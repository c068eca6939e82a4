/*
 * Keeps one process-wide MediaPlayer for the music, created on the first play and afterwards only
 * paused and restarted, never released. The instance methods synchronize on the singleton, so a
 * play from one thread and a pause from another cannot interleave.
 */
package com.elratix.androidchess.utils;

import android.content.Context;
import android.media.MediaPlayer;

import com.elratix.androidchess.R;

/**
 * The looping background music (R.raw.thinking). Callers decide whether music is wanted: they
 * read the "KDisableBackgroundMusic" preference (0 = on) before playing or resuming, and the
 * settings screen plays or stops it before saving the new value, so this class does not read the
 * preference itself. Methods may be called from any thread.
 */
public class BackgroundMusic {

	private static BackgroundMusic instance = null;

	private final Context context;
	private MediaPlayer player = null;

	private BackgroundMusic(Context context) {
		// The application context is kept when there is one, so the singleton does not keep the
		// calling Activity.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized boolean IsInstanceCreated() {
		return instance != null;
	}

	public static synchronized BackgroundMusic getInstance(Context context) {
		if (instance == null) {
			instance = new BackgroundMusic(context);
		}
		return instance;
	}

	/** Starts the default track, looping; resumes it if it is already loaded. */
	public synchronized void playDefaultMusic() {
		if (player == null) {
			try {
				// create returns null or throws when the track cannot be prepared; player then
				// stays null and the next call tries again.
				player = MediaPlayer.create(context, R.raw.thinking);
			}
			catch (Exception e) {
				player = null;
			}
			if (player == null) {
				return;
			}
			player.setLooping(true);
		}
		start();
	}

	/** Resumes the music where it was paused (loads and starts it if it never played). */
	public synchronized void rewindBackgroundMusic() {
		if (player == null) {
			playDefaultMusic();
		}
		else {
			start();
		}
	}

	/** Pauses the music; rewindBackgroundMusic continues it. */
	public synchronized void stopBackgroundMusic() {
		if (player == null) {
			return;
		}
		// isPlaying and pause throw IllegalStateException in an error state; it is ignored and the
		// music stays as it was.
		try {
			if (player.isPlaying()) {
				player.pause();
			}
		}
		catch (IllegalStateException e) {
		}
	}

	/**
	 * Callers only reach this with a non-null player; an already playing track is left running
	 * rather than restarted.
	 */
	private void start() {
		try {
			if (!player.isPlaying()) {
				player.start();
			}
		}
		catch (IllegalStateException e) {
		}
	}
}

/*
 * Wraps one MediaPlayer that is reused for every file. play loads the path set by setFile,
 * prepares it synchronously and starts it.
 */
package com.prilaren.voicecommander;

import android.media.MediaPlayer;

import com.prilaren.utility.Logger;

/**
 * Plays one wave file through a MediaPlayer: reset, setFile, then play.
 */
public class WavePlayer {
	private MediaPlayer player = new MediaPlayer();
	private String filePath = null;

	public void reset() {
		// Returns the player to idle. setDataSource on a player that has already played throws
		// IllegalStateException, which play only logs.
		player.reset();
	}

	public void setFile(String path) {
		filePath = path;
	}

	/**
	 * The flags take the places of PlaybackController.startPlayback's notifyOnEnd and noSeq; a
	 * single file has no queue or end notice, so they change nothing here.
	 */
	public void play(boolean notifyOnEnd, boolean noSeq) {
		try {
			player.setDataSource(filePath);
			player.prepare();
			player.start();
		} catch (Exception e) {
			Logger.error("[play] %s fail", e, filePath);
		}
	}
}

package com.prilaren.daemon;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Posts a music playlists refresh (message 60) 500 ms after each database change.
 */
final class PlaylistObserver extends ContentObserver {
	final Daemon daemon;

	public PlaylistObserver(Daemon d, Handler handler) {
		super(handler);
		daemon = d;
	}

	@Override
	public void onChange(boolean selfChange) {
		//播放列表数据库发生变化，重新更新CFG
		daemon.handler.sendEmptyMessageDelayed(60, 500);
	}
}

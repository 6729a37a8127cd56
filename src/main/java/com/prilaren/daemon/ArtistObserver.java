/*
 * Watches the artist store and, on every change it reports, posts message 50 to the daemon's
 * handler after 500 ms.
 */
package com.prilaren.daemon;

import android.database.ContentObserver;
import android.os.Handler;

final class ArtistObserver extends ContentObserver {
	final Daemon daemon;

	public ArtistObserver(Daemon d, Handler handler) {
		super(handler);
		daemon = d;
	}

	@Override
	public void onChange(boolean selfChange) {
		//演唱者数据库发生变化，重新更新CFG
		daemon.handler.sendEmptyMessageDelayed(50, 500);
	}
}

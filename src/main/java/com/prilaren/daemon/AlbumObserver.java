/*
 * Watches the album store and, on every change it reports, posts message 40 to the daemon's
 * handler after 500 ms.
 */
package com.prilaren.daemon;

import android.database.ContentObserver;
import android.os.Handler;

final class AlbumObserver extends ContentObserver {
	final Daemon daemon;

	public AlbumObserver(Daemon d, Handler handler) {
		super(handler);
		daemon = d;
	}

	@Override
	public void onChange(boolean selfChange) {
		//专辑数据库发生变化，重新生成告
		daemon.handler.sendEmptyMessageDelayed(40, 500);
	}
}

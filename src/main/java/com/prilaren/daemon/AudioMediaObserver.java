/*
 * Watches the audio media store and, on every change it reports, posts message 30 to the daemon's
 * handler after 500 ms.
 */
package com.prilaren.daemon;

import android.database.ContentObserver;
import android.os.Handler;

final class AudioMediaObserver extends ContentObserver {
	final Daemon daemon;

	public AudioMediaObserver(Daemon d, Handler handler) {
		super(handler);
		daemon = d;
	}

	@Override
	public void onChange(boolean selfChange) {
		//音乐数据库有变化，重新更新CFG
		daemon.handler.sendEmptyMessageDelayed(30, 500);						
	}
}

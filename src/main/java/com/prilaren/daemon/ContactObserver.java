package com.prilaren.daemon;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Posts a contacts refresh (message 20) 500 ms after each database change.
 */
final class ContactObserver extends ContentObserver {
	final Daemon daemon;
	
	public ContactObserver(Daemon d, Handler handler) {
		super(handler);
		daemon = d;
	}

	@Override
	public void onChange(boolean selfChange) {
		//联系人数据库有变化，重新更新CFG
		daemon.handler.sendEmptyMessageDelayed(20, 500);
	}
}

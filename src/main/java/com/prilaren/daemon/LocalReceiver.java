/*
 * Handles three local actions. A language change stores the chosen code in CVC.bin and posts
 * message 70 with the prompt name. A rescan request is mapped to the matching refresh code. An
 * activity-destroy notice posts idle check 90 at once.
 */
package com.prilaren.daemon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prilaren.cvc.config.ActionNames;
import com.prilaren.utility.Logger;

import java.io.ObjectOutputStream;

final class LocalReceiver extends BroadcastReceiver {
	final Daemon daemon;
	
	LocalReceiver(Daemon d) {
		daemon = d;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.compareTo(ActionNames.ACTION_CHANGE_LANGUAGE) == 0) {
			Logger.info("[LocalReceiver], user set CVC language");
			
			// The code is cast to short, 0 when the extra is absent, and stored with writeShort
			// after the object stream header.
			short langCode = (short) intent.getIntExtra("com.prilaren.cvc.LanguageCode", 0);
			String strHintName = intent.getStringExtra("com.prilaren.cvc.LanguagePrompt");
			
			Logger.infoFormat("[LocalReceiver], user set CVC language to 0x%04X", langCode);
			
			ObjectOutputStream out = null;
			try {
				out = new ObjectOutputStream(daemon.openFileOutput("CVC.bin", Context.MODE_PRIVATE));
				Logger.debug("[LocalReceiver], write user setting of CVC language");
				out.writeShort(langCode);
			} catch (Exception e) {
				Logger.exception("", e);
			} finally {
				if (out != null) {
					try {
						out.flush();
						out.close();
					} catch (Exception e) {
						Logger.exception("", e);
					}
				}
			}
			
			// Dropping a pending 70 first means only the latest language request is applied, 50 ms
			// later; arg1 carries the code and obj the prompt name.
			daemon.handler.removeMessages(70);
			daemon.handler.sendMessageDelayed(daemon.handler.obtainMessage(70, langCode, 0, strHintName), 50);
		} else if (action.compareTo("DatabaseMgr.Action.Rescan") == 0) {
			int type = intent.getIntExtra("DatabaseMgr.Extra.DBtype", 0);
			int cmd;
			// Maps the database type flag to its refresh code, e.g. 8 gives 40 for albums; any
			// other value, including a missing extra (0), refreshes everything through 100.
			switch (type) {
			case 1:
				cmd = 20;
				break;
			case 2:
				cmd = 10;
				break;
			case 4:
				cmd = 30;
				break;
			case 8:
				cmd = 40;
				break;
			case 16:
				cmd = 50;
				break;
			case 32:
				cmd = 60;
				break;
			default:
				cmd = 100;
				break;
			}
			daemon.handler.sendEmptyMessageDelayed(cmd, 50);
		} else if (action.compareTo(ActionNames.ACTION_ACTIVITY_DESTROY) == 0) {
			daemon.handler.sendEmptyMessage(90);
		}
	}
}

package com.prilaren.daemon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.prilaren.voicecommander.VoiceCommanderApplication;
import com.prilaren.cvc.config2.LangResourceHelper;
import com.prilaren.utility.Logger;

import java.io.FileInputStream;

/**
 * Handles configuration, headset and screen broadcasts for the Daemon. It is registered in
 * onCreate and unregistered in onDestroy.
 */
public class ConfigReceiver extends BroadcastReceiver {
	final Daemon daemon;

	public ConfigReceiver(Daemon daemon) {
		this.daemon = daemon;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		Logger.info("onReceiver() " + action);
		if (action.compareTo(Intent.ACTION_CONFIGURATION_CHANGED) == 0) {
			String localeCode = daemon.getResources().getConfiguration().locale.toString();
			// Only an actual locale change is acted on. Other configuration changes are ignored.
			if (localeCode.compareTo(daemon.currentLocale) != 0) {
				daemon.currentLocale = localeCode;
				boolean bFirstInit = false;
				FileInputStream fInputStream = null;
				try {
					// The file is opened only to test whether CVC.bin exists. A failure to open it
					// is treated as first init.
					fInputStream = context.openFileInput("CVC.bin");
					if (fInputStream != null) {
						try {
							fInputStream.close();
						} catch (Exception e) {
							Logger.debug("", e);
						}
					}
				} catch (Exception e) {
					Logger.debug("", e);
					bFirstInit = true;
				}
				// change the language only when the vocabulary file does not exist
				if (bFirstInit) {
					short iLang = LangResourceHelper.getDefaultLang(context);
					Logger.info("Device language configuration change to %s, 0x%04X", daemon.currentLocale, iLang );
					// Any pending message 70 is dropped first, so quick successive changes leave a
					// single one, with the language in arg1, 50 ms later.
					daemon.handler.removeMessages(70);
					daemon.handler.sendMessageDelayed(daemon.handler.obtainMessage(70, iLang, 0, null), 50L);
				}
			}
		}
		else if (action.compareTo(Intent.ACTION_HEADSET_PLUG) == 0) {
			int state = intent.getIntExtra("state", -1);
			String name = intent.getStringExtra("name");
			int microphone = intent.getIntExtra("microphone", -1);

			Logger.debug(new StringBuilder("Wired headset (").append(name).append(") has")
					.append(microphone == 1 ? "" : " no").append(" microphone, and now is ")
					.append(state == 1 ? "plugged." : "unplugged.").toString());

			AudioManager am = (AudioManager) daemon.getSystemService(Context.AUDIO_SERVICE);
			Logger.debug("bHasWiredHeadset = " + am.isWiredHeadsetOn());
			// Only state 1 counts as plugged. A missing extra reads as -1, which counts as
			// unplugged.
			VoiceCommanderApplication.headsetPlugged = (state == 1);
		}
		else if (action.compareTo(Intent.ACTION_SCREEN_ON) == 0) {
			daemon.screenOn = true;
			daemon.handler.sendEmptyMessage(71);
		}else if (action.compareTo(Intent.ACTION_SCREEN_OFF) == 0) {
			 daemon.screenOn = false;
			 // Screen off sets userPresentFlag, and ACTION_USER_PRESENT in the Daemon clears it.
			 daemon.userPresentFlag = true;
			 daemon.handler.sendEmptyMessage(71);
		}
	}

}

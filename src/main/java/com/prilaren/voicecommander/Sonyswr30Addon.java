/*
 * Bridges a swr30 control to the app. A tap publishes this control through static fields on
 * VoiceCommanderActivity and launches the app, and stopping clears those fields.
 */
package com.prilaren.voicecommander;

import android.content.Context;
import android.net.Uri;
import android.os.Messenger;

import com.prilaren.voicecommander.RUS.R;
import com.prilaren.cvc.config2.LangResourceHelper;
import com.velnenor.smartwear.swr30.Control;

public class Sonyswr30Addon extends Control {
	private Context myContext;

	public Sonyswr30Addon(Context hostContext, String hostPackageName,
			Messenger callback) {
		super(hostContext, hostPackageName, callback);
		myContext = hostContext;
	}

	@Override
	public void onStop() {
		VoiceCommanderActivity.swr30Active = false;
		VoiceCommanderActivity.swr30Addon = null;
	}

	@Override
	public void onStart() {
		showImage(R.drawable.swr30_grayscale_icon);
	}

	@Override
	public void onTap(long releaseTime) {
		setAutoStopMode(0);
		VoiceCommanderActivity.swr30Active = true;
		VoiceCommanderActivity.swr30Addon = this;
		LangResourceHelper.restartOrLaunchApp(myContext);
	}

	/**
	 * Places a call to the parsed URI string, then asks the host to stop this control.
	 */
	public void makeACallbyswr30(String uri) {
		makeCall(Uri.parse(uri));
		requestStop();
	}

	public void closeSwr30() {
		requestStop();
	}
}

/*
 * Shows the language-specific help page in a full-screen WebView. It picks the file with or
 * without swr30 content according to whether the activity reports swr30 readiness. It keeps the
 * same static instance, resumed flag and application shown/hidden notifications as the about
 * screen.
 */
package com.prilaren.voicecommander;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.prilaren.cvc.config2.LangResourceHelper;
import com.prilaren.cvc.config2.StaticConfig;
import com.prilaren.utility.Logger;
import com.prilaren.utility.SystemUtils;

import java.io.File;

public class CVCHelp extends Activity {
	/**
	 * Cleared in onDestroy only when it still points to this instance, so an older activity cannot
	 * clear a newer one.
	 */
	private static CVCHelp instance = null;
	private WebView webView = null;
	private boolean resumed = false;

	public CVCHelp() {
	}

	public static boolean isActive() {
		return (instance != null);
	}

	public static boolean isPageResumed() {
		return (instance != null) ? instance.resumed : false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;

		webView = new WebView(this);
		webView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		// The swr30 readiness check picks between two base names, which LangResourceHelper then
		// resolves using a '.' separator.
		String htmlFileName = LangResourceHelper.resolveLangFile(this,
				VoiceCommanderActivity.isSwr30Ready() ? "VC.htm" : "VC_NoM.htm",
				'.', true);
		// Look in the bin directory first, then the lib directory, then the bundled assets.
		String htmlFilePath = LangResourceHelper.binDir + "/"
				+ htmlFileName;
		File htmlFile = new File(htmlFilePath);
		if (htmlFile.exists()) {
			webView.loadUrl("file://" + htmlFilePath);
		} else {
			htmlFilePath = LangResourceHelper.libDir + "/"
					+ htmlFileName;
			htmlFile = new File(htmlFilePath);
			if (htmlFile.exists()) {
				webView.loadUrl("file://" + htmlFilePath);
			} else {
				// The bundled asset URL is loaded without checking that it exists.
				htmlFilePath = "file:///android_asset/htm/" + htmlFileName;
				webView.loadUrl(htmlFilePath);
			}
		}
		setContentView(webView);

		// getInstance runs first and its result is discarded; the title then comes from the static
		// getString, with an empty default.
		StaticConfig.getInstance(this);
		setTitle(StaticConfig.getString("VCStaticPrompt", "IDS_APP_TITLE", "")
				+ VoiceCommanderApplication.titleSuffix);
		setVolumeControlStream(VoiceCommanderApplication.audioStream);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		resumed = true;
		VoiceCommanderApplication application = VoiceCommanderApplication.class
				.cast(getApplication());
		application.onActivityShown();
		super.onResume();
	}

	@Override
	protected void onPause() {
		resumed = false;
		// Pausing reports the app hidden only during a phone call.
		if (SystemUtils.isPhoneInCall(this)) {
			VoiceCommanderApplication application = VoiceCommanderApplication.class
					.cast(getApplication());
			application.onActivityHidden();
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Stopping reports the app hidden only when LangResourceHelper reports no page active.
		if (!LangResourceHelper.anyPageActive()) {
			VoiceCommanderApplication application = VoiceCommanderApplication.class
					.cast(getApplication());
			application.onActivityHidden();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (instance == this) {
			instance = null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Logger.debug("onConfigurationChanged into");
		// When this callback runs, the same WebView is re-attached at full size instead of being
		// rebuilt, so the loaded page is kept.
		webView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		setContentView(webView);
		super.onConfigurationChanged(newConfig);
	}

}

package com.prilaren.voicecommander;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilaren.voicecommander.RUS.R;
import com.prilaren.cvc.config2.LangResourceHelper;
import com.prilaren.cvc.config2.StaticConfig;
import com.prilaren.utility.SystemUtils;

public class About extends Activity {
	/**
	 * Tracks the live instance for isActive and isPageResumed. It is cleared in onDestroy only when it
	 * is still this instance, so an older activity's destroy cannot clear a newer one.
	 */
	private static About instance = null;
	private StaticConfig prompts = null;
	/**
	 * True between onResume and onPause; read through isPageResumed.
	 */
	private boolean resumed = false;

	public About() {
	}

	public static boolean isActive() {
		return (instance != null);
	}

	public static boolean isPageResumed() {
		// False when no instance exists; otherwise the live page's resumed flag.
		return (instance != null) ? instance.resumed : false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		prompts = StaticConfig.getInstance(this);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.BLACK);

		ImageView imageView = new ImageView(this);
		// High-density screens and above get the larger icon resource.
		if (displayMetrics.densityDpi >= DisplayMetrics.DENSITY_HIGH) {
			imageView.setImageResource(R.drawable.icon_large);
		} else {
			imageView.setImageResource(R.drawable.icon);
		}
		imageView.setScaleType(ImageView.ScaleType.CENTER);
		// Each of the three views gets weight 1, so they split the vertical space equally.
		layout.addView(
				imageView,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

		TextView textView = new TextView(this);
		textView.setBackgroundColor(Color.BLACK);
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		textView.setAutoLinkMask(Linkify.WEB_URLS);
		textView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		textView.setGravity(Gravity.CENTER);
		textView.setText(getPrompt("IDS_COPYRIGHT"));
		// This gravity replaces the CENTER set above, so the text sits centred at the top.
		textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		layout.addView(
				textView,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

		TextView privacyPolicyView = new TextView(this);
		privacyPolicyView.setBackgroundColor(Color.BLACK);
		privacyPolicyView.setTextColor(Color.WHITE);
		privacyPolicyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		privacyPolicyView.setClickable(true);
		privacyPolicyView.setMovementMethod(LinkMovementMethod.getInstance());
		privacyPolicyView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		privacyPolicyView.setGravity(Gravity.CENTER);
		privacyPolicyView.setText(Html.fromHtml(getText(R.string.PrivacyPolicy).toString()));
		
		privacyPolicyView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		layout.addView(privacyPolicyView,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		
		setContentView(layout);
		// The title is the IDS_APP_TITLE prompt with the application's title suffix appended.
		setTitle(getPrompt("IDS_APP_TITLE") + VoiceCommanderApplication.titleSuffix);
		setVolumeControlStream(VoiceCommanderApplication.audioStream);
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onResume() {
		// Set before notifying the application, so isPageResumed already reports true while
		// onActivityShown runs.
		resumed = true;
		VoiceCommanderApplication application = VoiceCommanderApplication.class
				.cast(getApplication());
		application.onActivityShown();
		super.onResume();

	}

	@Override
	protected void onPause() {
		resumed = false;
		// Pausing reports the app hidden only during a phone call; otherwise hiding waits for
		// onStop.
		if (SystemUtils.isPhoneInCall(this)) {
			VoiceCommanderApplication application = VoiceCommanderApplication.class
					.cast(getApplication());
			application.onActivityHidden();
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Hidden is reported only when LangResourceHelper says no page is active.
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

	private String getPrompt(String id) {
		// A missing prompt comes back as an empty string.
		return prompts.getString("VCStaticPrompt", id, "");
	}
}

/*
 * Turns numbered messages into updates of the owning activity. Most cases read values from a
 * Bundle in msg.obj and pass them to the main panel; others stop or start the command sender,
 * finish the activity or send a pause intent. Message 26 starts a self-repeating message 28 that
 * moves the progress display every 80 ms until message 27 removes it. Message 51 may show a trial
 * dialog. Only when no dialog is active does it queue message 54; otherwise the dialog's cancel
 * and OK listeners send 54, so the command sender restarts once the user dismisses the dialog.
 */
package com.prilaren.voicecommander;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilaren.cvc.config.ActionNames;
import com.prilaren.utility.Logger;
import com.prilaren.utility.SmsManager;

import java.lang.ref.WeakReference;

final class ActivityHandler extends Handler {
	/**
	 * Held weakly so that pending or delayed messages do not keep a finished activity in memory;
	 * once the activity is collected, every message is silently dropped.
	 */
	private final WeakReference activityRef;

	public ActivityHandler(VoiceCommanderActivity activity) {
		activityRef = new WeakReference(activity);
	}

	public final void handleMessage(Message msg) {
		VoiceCommanderActivity activity = (VoiceCommanderActivity) activityRef.get();
		if (activity != null) {
			Bundle data = null;
			// Any case that reads from data needs msg.obj to be a Bundle holding the named keys;
			// with any other obj, data stays null.
			if (msg.obj instanceof Bundle) {
				data = (Bundle) msg.obj;
			}
			switch (msg.what) {
			case 0: {
				activity.commandSender.stopCvc();
				break;
			}
			case 10: {
				activity.mainPanel.showInitiating();
				break;
			}
			case 11: {
				activity.mainPanel.showResult(data.getInt("com.prilaren.cvc.PhoneState"),
						data.getString("com.prilaren.cvc.ContactName"),
						data.getParcelableArray("com.prilaren.cvc.AllContact"));
				break;
			}
			case 12: {
				activity.mainPanel.showContactList(data.getParcelableArray(
						"com.prilaren.cvc.AllContact"));
				break;
			}
			case 13: {
				activity.mainPanel.showNumberPrompt();
				break;
			}
			case 14: {
				activity.mainPanel.showPhoneNumbers(data.getString("com.prilaren.cvc.StringValue"), data.getParcelableArray("com.prilaren.cvc.AllPhoneNumber"));
				break;
			}
			case 15: {
				activity.mainPanel.showAppList(data.getString("com.prilaren.cvc.StringValue"), data.getParcelableArray("com.prilaren.cvc.AllContact"));
				break;
			}
			case 16: {
				activity.mainPanel.showNBestList(data.getString("com.prilaren.cvc.StringValue"),
						data.getStringArray("com.prilaren.cvc.ContactName"),
						data.getIntArray("com.prilaren.cvc.PhoneState"));
				break;
			}
			case 17: {
				activity.mainPanel.showMusicHint(data.getInt("com.prilaren.cvc.State"), data
						.getBoolean("com.prilaren.cvc.MusicIsEmpty"));
				break;
			}
			case 18: {
				activity.mainPanel.showStatus(data.getString("com.prilaren.cvc.StringValue"));
				break;
			}
			case 19: {
				activity.mainPanel.showReadyMessage();
				break;
			}
			case 20: {
				activity.mainPanel.showPrompt(data.getString("com.prilaren.cvc.StringValue"));
				break;
			}
			case 23: {
				Logger.debugFormat("MSG_SHOW_PROBAR_STEP1");
				// Steps 1 and 2 differ only in the boolean passed to updateProgress; both take the
				// progress value and the volume from the Bundle.
				activity.mainPanel.updateProgress(data.getInt("com.prilaren.cvc.ProgressValue"), false,data.getInt("com.prilaren.cvc.Volume"));
				break;
			}
			case 24: {
				Logger.debugFormat("MSG_SHOW_PROBAR_STEP2");
				activity.mainPanel.updateProgress(data.getInt("com.prilaren.cvc.ProgressValue"), true,data.getInt("com.prilaren.cvc.Volume"));
				break;
			}
			case 25: {
				Logger.debugFormat("MSG_SHOW_PROBAR_MAX");
				activity.mainPanel.setProgressMax(data.getInt("com.prilaren.cvc.ProgressValue"));
				break;
			}
			case 26: {
				Logger.debugFormat("MSG_SHOW_PROBAR_START");
				// Shows an initial progress of 1 at volume 50, then schedules the first message 28
				// after 80 ms to start the repeating loop.
				activity.mainPanel.updateProgress(1, false, 50);
				sendMessageDelayed(ActivityHandler.this.obtainMessage(28), 80);                
				break;
			}
			case 27: {
				Logger.debugFormat("MSG_SHOW_PROBAR_STOP");
				// Removing the pending message 28 first ends the loop, so a later tick cannot
				// overwrite the reset to 0 below.
				removeMessages(28);
				activity.mainPanel.updateProgress(0, false, 50);
				break;
			}
			case 28: {
				// Keeps the progress display moving until message 27 stops it
				activity.mainPanel.updateProgress(1, true, 50);
				sendMessageDelayed(ActivityHandler.this.obtainMessage(28), 80);
				break;
			}
			case 29: {
				// Passes -1 when the Bundle lacks an SMS count.
				activity.mainPanel.showCountMessage(data.getInt("com.prilaren.cvc.SmsNum", -1));
				break;
			}
			case 30: {
				// The index defaults to 0 and the count to -1 when their keys are missing; the
				// parcelable must be an SmsManager.SmsItem or the cast fails.
				activity.mainPanel.showSmsItem((SmsManager.SmsItem)data.getParcelable("com.prilaren.cvc.SmsItem"), data.getInt("com.prilaren.cvc.SmsIndex", 0),
						            data.getInt("com.prilaren.cvc.SmsNum", -1));
				break;
			}
			case 50: {
				activity.finish();
				break;
			}
			case 51: {
				// When showPrompt is false, nothing is shown and activeDialog keeps whatever value
				// it already had, which decides below whether message 54 is queued.
				if (activity.showPrompt) {
					VoiceCommanderActivity.showVersionToast(activity);
					Context context = activity.getApplicationContext();
					SharedPreferences sharedPreferences30Day = context.getSharedPreferences(
							"IDS_IAP_MSG",
							Context.MODE_PRIVATE);
					// The flag defaults to true, so the dialog keeps appearing until
					// DontShowClickListener stores false after the user ticks its checkbox.
					boolean show30DayDialog = sharedPreferences30Day
							.getBoolean(
									"IDS_IAP_MSG_NO_BT_30DAY_FULL_VERSION_SHOW",
									true);
					if (VoiceCommanderActivity.trialVersion && show30DayDialog) {
						// The command sender stays stopped while the dialog is up; message 54 from
						// the dialog listeners restarts it.
						activity.commandSender.stopCvc();
						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

						TextView promptTitle = new TextView(activity);
						promptTitle.setText(
								activity.stringLookup.lookupPrompt("VCStaticPrompt", "IDS_IAP_MSG_NO_BT_30DAY_FULL_VERSION_TITLE"));
						promptTitle.setBackgroundColor(Color.DKGRAY);
						promptTitle.setPadding(10, 10, 10, 10);
						promptTitle.setGravity(Gravity.CENTER);
						promptTitle.setTextColor(Color.WHITE);
						promptTitle.setTextSize(16);

						dialogBuilder.setCustomTitle(promptTitle);

						final CheckBox cb;
						LinearLayout linearLayout = new LinearLayout(activity);
						linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
						linearLayout.setOrientation(LinearLayout.VERTICAL);
						TextView promptMsg = new TextView(activity);
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						layoutParams.setMargins(6, 6, 6, 6); 
						promptMsg.setLayoutParams(layoutParams);
						promptMsg.setPadding(12, 3, 12, 3);
						promptMsg.setTextSize(16);
						promptMsg.setText(
								activity.stringLookup.lookupPrompt("VCStaticPrompt", "IDS_IAP_MSG_NO_BT_30DAY_FULL_VERSION"));
						promptMsg.setMinWidth(2000);
						linearLayout.addView(promptMsg);

						cb = new CheckBox(activity);
						layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						layoutParams.setMargins(6, 3, 6, 3); 
						cb.setLayoutParams(layoutParams);
						cb.setText(
								activity.stringLookup.lookupPrompt("VCStaticPrompt", "IDS_IAP_MSG_NO_BT_30DAY_FULL_VERSION_DONT_SHOW"));
						linearLayout.addView(cb);

						CheckBox cbFloating = new CheckBox(activity);
						layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						layoutParams.setMargins(6, 3, 6, 3); 
						cbFloating.setLayoutParams(layoutParams);
						cbFloating.setText(
								activity.stringLookup.lookupPrompt("VCSetting", "IDS_DISPLAY_FLOATING"));
						cbFloating.setChecked(activity.app.showFloatingButton);
						// Changes to this box take effect at once through FloatingCheckListener,
						// however the dialog is later closed.
						cbFloating.setOnCheckedChangeListener(new FloatingCheckListener(this, activity));
						linearLayout.addView(cbFloating);
				
						dialogBuilder.setView(linearLayout);

						dialogBuilder.setOnCancelListener(new DialogCancelListener(this, activity));

						// The OK listener gets the first checkbox and reads its state only when
						// clicked.
						dialogBuilder.setPositiveButton(android.R.string.ok, new DontShowClickListener(this, activity, cb, context));

						// Storing the dialog makes the check below skip message 54; the cancel and
						// OK listeners clear this field and send 54 themselves.
						activity.activeDialog = dialogBuilder.show();
					} else {
						activity.showAllExampleAndEnablePowerAwake();
					}
				}
				Logger.debugFormat("oVoiceCommanderActivity.m_oDlg_Date = " + String.valueOf(activity.activeDialog));
				if (null == activity.activeDialog) {
					// With a Bluetooth headset connected, the resume message waits 1000 ms;
					// otherwise it is queued at once.
					if (VoiceCommanderApplication.bluetoothHeadsetConnected)
						sendEmptyMessageDelayed(54, 1000);
					else
						sendEmptyMessage(54);
				}
				break;
			}
			case 52: {
				activity.sendPauseIntent();
				break;
			}
			case 54: {
                // The resume intent is dispatched before startCvc, so its receivers see the resume
                // before the command sender starts.
                Intent lActivityResumeIntent = new Intent(ActionNames.ACTION_ACTIVITY_RESUME);
                activity.commandSender.dispatch(lActivityResumeIntent);
                Logger.debug("send intent VCAction.ACTION_ACTIVITY_RESUME in onResume()");
                activity.commandSender.startCvc();
				break;
			}
			}
		}
	}
}

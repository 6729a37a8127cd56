/*
 * Receives state, error, progress and screen broadcasts and turns them into work on the voice
 * commander activity: dialogs, handler messages, help, media control, restart or finish. The
 * constructor registers the receiver on two channels, and unregister undoes both. onReceive first
 * picks a branch by action, then by the integer state or error code carried in the extras, and
 * most state codes become a numbered message posted to the activity's handler. Requests going back
 * the other way (start, stop, read SMS) are sent as local broadcasts through dispatch.
 */
package com.prilaren.voicecommander;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Toast;

import com.prilaren.VocabSetting.AdvSettingPage;
import com.prilaren.VocabSetting.ApplicationPage;
import com.prilaren.VocabSetting.ContactPage;
import com.prilaren.VocabSetting.DigitSettingPage;
import com.prilaren.VocabSetting.DigitTrainPage;
import com.prilaren.VocabSetting.LangSettingPage;
import com.prilaren.VocabSetting.MusicPage;
import com.prilaren.VocabSetting.VocabSetting;
import com.prilaren.cvc.config.ActionNames;
import com.prilaren.utility.Logger;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Holds the activity it drives and the local broadcast manager it both listens on and sends
 * through.
 */
final class StateReceiver extends BroadcastReceiver
{
	/**
	 * Starts true because the constructor registers before the object is returned; unregister
	 * clears it so finalize skips a second unregister.
	 */
	private boolean _fIsRegistered = true;

	/**
	 * The same LocalBroadcastManager instance receives the app's own actions and carries the
	 * intents that dispatch sends.
	 */
	private LocalBroadcastManager _broadcaster;
	final VoiceCommanderActivity activity;

	/**
	 * The receiver is live as soon as construction ends, so a broadcast can reach onReceive before
	 * the caller's next statement.
	 */
	public StateReceiver(VoiceCommanderActivity activity, Context context)
	{
		this.activity = activity;
		this._broadcaster = LocalBroadcastManager.getInstance(context);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ActionNames.ACTION_CHANGE_STATE);
		filter.addAction(ActionNames.ACTION_SHOW_ERROR);
		filter.addAction(ActionNames.ACTION_SET_PROGRESS_MAX);
		filter.addAction(ActionNames.ACTION_SET_PROGRESS_POS);
		filter.addAction(ActionNames.ACTION_PROGRESS_START);
		filter.addAction(ActionNames.ACTION_PROGRESS_STOP);
		filter.addAction(ActionNames.ACTION_PROGRESS_INCREMENT_BY);
		filter.addAction(ActionNames.ACTION_OPEN_HELP);
		filter.addAction(ActionNames.ACTION_MAKE_CALL);
		filter.addAction(ActionNames.ACTION_MUSIC_CONTROL);
		// This action has no named constant; onReceive answers it by calling startCvc.
		filter.addAction("com.prilaren.cvc.RESTART");
		this._broadcaster.registerReceiver(this, filter);
		// Screen on/off events are system broadcasts, so they go through the activity
		IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		screenFilter.addAction(Intent.ACTION_SCREEN_ON);
		activity.registerReceiver(this, screenFilter);
	}

	/**
	 * Unregisters from the activity (screen events) and from the local manager (app actions),
	 * matching the two registrations in the constructor.
	 */
	final void unregister()
	{
		this.activity.unregisterReceiver(this);
		this._broadcaster.unregisterReceiver(this);
		this._fIsRegistered = false;
	}

	/**
	 * Runs only if unregister was never called, removing both registrations during garbage
	 * collection.
	 */
	@Override
	protected final void finalize()
	{
		if (this._fIsRegistered)
			unregister();
	}

	/**
	 * String compareTo returning 0 means the action equals the constant, so each test is an exact
	 * match; a branch is tried only when the ones before it did not match.
	 */
	@Override
	public final void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		Bundle extras = intent.getExtras();
		Logger.log(intent.getAction());
		if (action.compareTo(ActionNames.ACTION_CHANGE_STATE) == 0)
		{
			int state = extras.getInt("com.prilaren.cvc.State");
			// menuMode takes every state value, including states the switch below ignores.
			this.activity.menuMode = state;
			switch (state)
			{
			case 1:
			case 2:
			{
				// Repeated state 1 or 2 broadcasts do not stack dialogs; the dialog is
				// indeterminate and cannot be cancelled, and stays until dismissInitializingDialog
				// runs.
				if (activity.initializingDialog == null)
				{
					activity.initializingDialog = ProgressDialog.show(activity, null, activity.stringLookup.lookupPrompt("VCStaticPrompt", "IDS_INITIALIZING"), true, false);
				}
				break;
			}

			case 3:
			case 4:
			case 36:
			{
				// Example: state 3 while activeDialog is showing posts message 0 and stops there;
				// with neither it nor marketDialog showing, message 10 is posted instead.
				this.activity.dismissInitializingDialog();
				if ((this.activity.activeDialog != null) && (this.activity.activeDialog.isShowing())
					|| ((this.activity.marketDialog != null) && (this.activity.marketDialog.isShowing())))
				{
					this.activity.handler.sendMessage(this.activity.handler.obtainMessage(0));
					break;
				}
				this.activity.handler.sendMessage(this.activity.handler.obtainMessage(10));
				break ;
			}
			case 10:
			case 11:
			{
				this.activity.handler.sendMessage(this.activity.handler.obtainMessage(13));
				break ;
			}
			case 12:
			case 13:
			{
				this.activity.handler.sendMessage(this.activity.handler.obtainMessage(14, extras));
				break ;
			}

			case 6:
			case 7:
			{
				this.activity.handler.sendMessage(this.activity.handler.obtainMessage(11, extras));
				break ;
			}
			case 25:
			{
				this.activity.handler.sendMessage(this.activity.handler.obtainMessage(12, extras));
				break ;
			}

			case 21:
			{
				// Only finish when no settings or help page is in the foreground
				boolean resumed = false;
				// Each check is ORed in, so one resumed page among these ten classes is enough to
				// keep the activity open.
				resumed |= About.isPageResumed();
				resumed |= CVCHelp.isPageResumed();
				resumed |= com.prilaren.VocabSetting.VocabSetting.isAnyResumed();
				resumed |= AdvSettingPage.isAnyResumed();
				resumed |= DigitSettingPage.isAnyResumed();
				resumed |= DigitTrainPage.isAnyResumed();
				resumed |= LangSettingPage.hasResumedInstance();
				// The isAnyResumed results are counted as a foreground page here. Even with no
				// such page, the activity stays open once the options menu has been used.
				resumed |= ContactPage.isAnyResumed();
				resumed |= ApplicationPage.isAnyResumed();
				resumed |= MusicPage.isAnyResumed();
				// State 21 finishes only when the options menu was never used and no page is
				// resumed.
				if (!this.activity.optionsMenuUsed && !resumed)
					this.activity.finish();
				break ;
			}
			case 50:
				this.activity.handler.sendMessage(this.activity.handler.obtainMessage(15, extras));
				break ;
			case 52:
				this.activity.handler.sendMessage(this.activity.handler.obtainMessage(16, extras));
				break ;
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
				this.activity.handler.sendMessage(this.activity.handler.obtainMessage(17, extras));
				break ;
			case 31:
			case 32:
				this.activity.handler.sendMessage(this.activity.handler.obtainMessage(18, extras));
				break ;
			case 30:
				this.activity.handler.sendMessage(this.activity.handler.obtainMessage(19));
				break ;
			case 29:
				this.activity.handler.sendMessage(this.activity.handler.obtainMessage(20, extras));
				break ;
			case 35:
				// Unlike state 21, state 35 finishes without checking for resumed pages.
				activity.finish();
				break ;
			case 56:
				this.activity.handler.sendMessage(this.activity.handler.obtainMessage(29, extras));
				break ;
			case 57:
				this.activity.handler.sendMessage(this.activity.handler.obtainMessage(30, extras));
				break ;
			default:
				break ;
			}
		} else if (action.compareTo(ActionNames.ACTION_SHOW_ERROR) == 0) {
			// All three dialogs are dismissed before the error code is read, so the message shown
			// next does not sit on top of an older dialog.
			this.activity.dismissInitializingDialog();
			this.activity.dismissActiveDialog();
			this.activity.dismissMarketDialog();

			int errorCode = extras.getInt("com.prilaren.cvc.ErrorCode");
			Logger.log(String.valueOf(errorCode));
			switch (errorCode)
			{
			case 2:
			{
				VoiceCommanderActivity.showErrorMessage(this.activity, this.activity.stringLookup.lookupPrompt("VCStaticPrompt", "IDS_MSG_TEST_WAV_FAIL"));
				break;
			}
			case 5:
			{
				VoiceCommanderActivity.showErrorWithAction(this.activity, this.activity.stringLookup.lookupPrompt("VCSetting", "IDS_MSG_SYS_FAIL"));
				break;
			}
			case 7:
			{
				String msg = this.activity.stringLookup.lookupPrompt("VCStaticPrompt", "IDS_MSG_PLAYER_FAILED");
				// A missing or empty prompt skips the toast, but the activity finishes either way.
				if (msg != null && msg.length() > 0) {
					Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
				}
				this.activity.finish();
				break;
			}
			case 101:
			{
				VoiceCommanderActivity.showErrorMessage(this.activity, this.activity.stringLookup.lookupPrompt("VCStaticPrompt", "IDS_MSG_NO_TEST_CMD"));
				break;
			}
			case 102:
			{
				VoiceCommanderActivity.showErrorMessage(this.activity, this.activity.stringLookup.lookupPrompt("VCStaticPrompt", "IDS_MSG_CREATE_RECG_FAIL"));
				break;
			}
			case 103:
			{
				VoiceCommanderActivity.showExpiredDialog(this.activity);
				break;
			}
			case 105:
			{
				int extra = extras.getInt("com.prilaren.cvc.ExtraObject");
				// Data is saved before the licensing failure is shown; the dismiss calls here
				// repeat those done at the top of this branch.
				this.activity.saveData();
				this.activity.dismissInitializingDialog();
				this.activity.dismissActiveDialog();
				this.activity.dismissMarketDialog();
				VoiceCommanderActivity.showLicensingFailure(this.activity, extra);
				break ;
			}
			case 201:
			{
				VoiceCommanderActivity.showTrialDialog(this.activity);
				break;
			}
			case 8: {
				Parcelable parcelable = extras.getParcelable("com.prilaren.cvc.ExtraObject");
				// With %s in the prompt, String.format fills it with the parcel's toString();
				// without it, the toString() text alone is shown. Any other parcel type shows
				// nothing, but the activity still finishes.
				if (parcelable != null && parcelable instanceof VoiceCommander.ParcelAppInfo) {
					String msg = this.activity.stringLookup.lookupPrompt("VCStaticPrompt", "IDS_MSG_LAUNCH_AP_FAILED");
					if (msg != null && msg.contains("%s")) {
						Toast.makeText(activity, String.format(msg, parcelable), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(activity, parcelable.toString(), Toast.LENGTH_LONG).show();
					}
				}
				this.activity.finish();
				break;
			}
			default:
				break;
			}
		}
		else
		{
			// Progress actions pass their extras straight to the handler: start 26, stop 27, max
			// 25, position 23, increment 24.
			if (action.compareTo(ActionNames.ACTION_PROGRESS_START) == 0) {
				this.activity.handler.sendMessage(this.activity.handler.obtainMessage(26, extras));
			}
			else if (action.compareTo(ActionNames.ACTION_PROGRESS_STOP) == 0) {
				this.activity.handler.sendMessage(this.activity.handler.obtainMessage(27, extras));
			}
			else if (action.compareTo(ActionNames.ACTION_SET_PROGRESS_MAX) == 0) {
				this.activity.handler.sendMessage(this.activity.handler.obtainMessage(25, extras));
			}
			else if (action.compareTo(ActionNames.ACTION_SET_PROGRESS_POS) == 0) {
				this.activity.handler.sendMessage(this.activity.handler.obtainMessage(23, extras));
			}
			else if (action.compareTo(ActionNames.ACTION_PROGRESS_INCREMENT_BY) == 0) {
				this.activity.handler.sendMessage(this.activity.handler.obtainMessage(24, extras));
			}
			else if (action.compareTo(ActionNames.ACTION_OPEN_HELP) == 0) {
				VoiceCommanderActivity.openHelpPage(this.activity);
			}
			else if (action.compareTo(ActionNames.ACTION_MAKE_CALL) != 0) {
				if (action.compareTo(ActionNames.ACTION_MUSIC_CONTROL) == 0) {
					// Music control requests are dropped while no media controller exists.
					if (activity.app.mediaController != null)
						activity.app.mediaController.setAction(extras.getString("com.prilaren.cvc.ControlMethod"), extras
								.getIntArray("com.prilaren.cvc.PlayList"), extras
								.getIntArray("com.prilaren.cvc.AlbumList"), extras.getInt("com.prilaren.cvc.Value"));
				}
				else if (action.compareTo("com.prilaren.cvc.RESTART") == 0)
					startCvc();
				else if (action.compareTo(Intent.ACTION_SCREEN_OFF) == 0) {
					// Post message 50 one second after the screen goes off unless a help or settings page is active
					boolean active = false;
					active |= About.isActive();
					active |= CVCHelp.isActive();
					active |= com.prilaren.VocabSetting.VocabSetting.isAnyActive();
					// The hasMessages check keeps repeated screen-off events from queueing more
					// than one delayed message 50.
					if (!active && !this.activity.handler.hasMessages(50)) {
						this.activity.handler.sendEmptyMessageDelayed(50, 1000L);
					}
				}
				else if (action.equals(Intent.ACTION_SCREEN_ON))
					this.activity.handler.removeMessages(50);
			}
		}
	}

	/**
	 * The ActivityState flag is set to true on every start request this receiver sends.
	 */
	protected final void startCvc()
	{
		Intent intent = new Intent(ActionNames.ACTION_START_CVC);
		intent.putExtra("com.prilaren.cvc.ActivityState", true);
		dispatch(intent);
	}

	protected final void stopCvc()
	{
		dispatch(new Intent(ActionNames.ACTION_STOP_CVC));
	};

	/**
	 * The index travels as an int extra; this method does not check it against any range.
	 */
	protected final void readSms(int index) {
		Intent intent = new Intent(ActionNames.ACTION_READ_SMS);
		intent.putExtra("com.prilaren.cvc.SmsIndex", index);
		dispatch(intent);
	};

	/**
	 * LocalBroadcastManager delivers only to receivers registered with it in this process, so
	 * system-wide receivers never see these intents.
	 */
	protected final void dispatch(Intent intent)
	{
		this._broadcaster.sendBroadcast(intent);
	};

}

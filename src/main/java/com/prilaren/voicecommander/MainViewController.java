/*
 * Drives the main voice-command screen: it holds references to views looked up from the activity's
 * layout, and each show method switches which of them are visible for one screen state. Those
 * states cover start-up, call results, contacts, dialled digits, apps, music, status text and SMS
 * reading. User input goes the other way: onClick and onItemClick turn taps into calls on
 * activity.commandSender, either starting recognition, reading an SMS by index, or dispatching an
 * intent that carries the selected index. State is shared between the two directions. The progress
 * bar's max and progress, set by setProgressMax and updateProgress, decide whether a restart tap
 * is honoured. The SMS buttons' tags, written by showSmsItem, are what onClick later reads. The
 * layout must already be in place when the constructor runs, since it calls methods on the
 * looked-up views at once.
 */
package com.prilaren.voicecommander;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.prilaren.voicecommander.RUS.R;
import com.prilaren.cvc.config.ActionNames;
import com.prilaren.cvc.config2.LangResourceHelper;
import com.prilaren.cvc.ui.ContactAdapter;
import com.prilaren.cvc.ui.ContactViewAdapter;
import com.prilaren.cvc.ui.ContactModeAdapter;
import com.prilaren.cvc.ui.FmtTextView;
import com.prilaren.cvc.ui.PhoneNumberAdapter;
import com.prilaren.cvc.ui.PhoneNumberViewAdapter;
import com.prilaren.cvc.ui.PhoneNumberView;
import com.prilaren.cvc.ui.VCContact;
import com.prilaren.cvc.ui.VCPhoneNumber;
import com.prilaren.utility.Logger;
import com.prilaren.utility.SmsManager;

/**
 *	<p>
 *	MainViewControler class is a controller of main UI of this program.<br>
 *	It gives APIs to change UI state or draw progress bar to indicate whether the notification of
 *	background thread had been processed.<br>
 *	MainViewControler有控制主畫面UI的功能。<br>
 *	它可以提供外介調整UI狀態或是繪製畫面上代表處理進度的 progress bar。<br>
 *	</p>
 * 
 */
public final class MainViewController implements View.OnClickListener, AdapterView.OnItemClickListener {
	// Instance fields
	final VoiceCommanderActivity activity;
	// Components
	ImageButton restartButton;
	private ImageButton floatingButton;
	private ProgressBar progressBar;
	private ListView contactList;
	private ListView nbestList;
	private ListView phoneList;
	private ListView digitList;
	private FmtTextView commandText;
	private TextView messageText;
	private TextView messageTextEx; // for SMS reading
	private ScrollView commandScroll;

	/**
	 * Shown only by showSmsItem; every other show method sets this group to GONE.
	 */
	private ViewGroup smsButtonGroup;
	private ImageButton smsPrevButton;
	private ImageButton smsNextButton;
	private ImageButton smsRestartButton;

	private ColorFilter redFilter; // for progress bar
	private ColorFilter grayFilter; // for progress bar

	// The time (millisecond) of last time to click restart button.
	// It is using to skip too quick clicking for the restart button.
	private long lastClickTime;

	// Constructors

	protected MainViewController(VoiceCommanderActivity act) {
		// Every view field is first cleared and then looked up by id from the activity, so a
		// missing id in the layout surfaces as a failure in the calls that follow.
		activity = act;

		// Init instance components
		restartButton = null;
		floatingButton = null;
		progressBar = null;
		contactList = null;
		nbestList = null;
		phoneList = null;
		digitList = null;
		commandText = null;
		messageText = null;
		messageTextEx = null;
		commandScroll = null;

		smsButtonGroup = null;
		smsPrevButton = null;
		smsNextButton = null;
		smsRestartButton = null;

		// Built once and reused by updateProgress; MULTIPLY tints the progress drawable's colours
		// instead of replacing them.
		redFilter = new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
		grayFilter = new PorterDuffColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);

		// Overwritten at the end of the constructor, so any restart tap within 500 ms of
		// construction is ignored.
		lastClickTime = 0;

		// Initialize reference of components and register listeners
		restartButton = (ImageButton) act.findViewById(R.id.BTN_RESTART);
		floatingButton = (ImageButton) act.findViewById(R.id.BTN_FLOATING_BUTTON);
		contactList = (ListView) act.findViewById(R.id.LIST);
		nbestList = (ListView) act.findViewById(R.id.NBEST_LIST);
		digitList = (ListView) act.findViewById(R.id.DIGIT_LIST);
		phoneList = (ListView) act.findViewById(R.id.MPHONE_LIST);
		progressBar = (ProgressBar) act.findViewById(R.id.PROGRESS);
		commandText = (FmtTextView) act.findViewById(R.id.TEXT_COMMAND);
		messageText = (TextView) act.findViewById(R.id.TEXT_MESSAGE);
		messageTextEx = (TextView) act.findViewById(R.id.TEXT_MESSAGE_EX);
		commandScroll = (ScrollView) act.findViewById(R.id.COMMAND_SCROLL);

		smsButtonGroup = (ViewGroup) act.findViewById(R.id.GROUP_BTN_SMS);
		smsPrevButton = (ImageButton) act.findViewById(R.id.BTN_SMS_PREV);
		smsNextButton = (ImageButton) act.findViewById(R.id.BTN_SMS_NEXT);
		smsRestartButton = (ImageButton) act.findViewById(R.id.BTN_SMS_RESTART);
		// Clearing both the colour and the background resource leaves the four lists with no
		// background drawable of their own.
		contactList.setBackgroundColor(Color.TRANSPARENT);
		contactList.setBackgroundResource(0);
		nbestList.setBackgroundColor(Color.TRANSPARENT);
		nbestList.setBackgroundResource(0);
		phoneList.setBackgroundColor(Color.TRANSPARENT);
		phoneList.setBackgroundResource(0);
		digitList.setBackgroundColor(Color.TRANSPARENT);
		digitList.setBackgroundResource(0);

		// This one object listens to all five buttons and all four lists; onClick and onItemClick
		// tell the sources apart by view id.
		restartButton.setOnClickListener(this);
		floatingButton.setOnClickListener(this);
		smsPrevButton.setOnClickListener(this);
		smsNextButton.setOnClickListener(this);
		smsRestartButton.setOnClickListener(this);
		contactList.setOnItemClickListener(this);
		nbestList.setOnItemClickListener(this);
		digitList.setOnItemClickListener(this);
		phoneList.setOnItemClickListener(this);

		lastClickTime = SystemClock.elapsedRealtime();
	}

	// Methods from / for super class/interfaces

	@Override
	public final void onClick(View view) {
		// Buttons are routed by id. Any id not listed here is only logged, so adding a button
		// means adding a case.
		switch (view.getId()) {
		case R.id.BTN_RESTART:

			// Debounce: a tap counts only if more than 500 ms have passed since the last accepted
			// tap, and rejected taps do not move the timestamp. With an accepted tap at 1000, a
			// tap at 1300 is ignored and one at 1600 is accepted.
			if (SystemClock.elapsedRealtime() - lastClickTime > 500) {
				lastClickTime = SystemClock.elapsedRealtime();

				// Skip restarting when recognition is almost finished.
				int maxProgress = progressBar.getMax();
				int pbProgress = progressBar.getProgress();
				// Integer arithmetic: a max of 200 gives a limit of 180, so progress 185
				// suppresses the restart. A max of 1 gives a limit of 0, and the limitProgress > 0
				// test then never blocks.
				int limitProgress = maxProgress * 90 / 100;

				// The check applies only while the bar is visible; when a screen hides the bar,
				// every debounced tap restarts.
				if ((progressBar.getVisibility() == View.VISIBLE) && (limitProgress > 0)
				        && (pbProgress >= limitProgress)) {
					Logger.debug("Skip \"Restart\" clicking,"
					        + " because recognizing almost to finished: %d / %d",
					        pbProgress, maxProgress);
				} else {
					// A tap skipped near the end still updated lastClickTime above, so it also
					// delays the next accepted tap.
					activity.commandSender.startCvc();
				}
			}
			break;
		case R.id.BTN_FLOATING_BUTTON:
			// Flips the application-wide flag, passes "ChangeFloating" to
			// LangResourceHelper.startDaemon, and then stores the new value.
			VoiceCommanderApplication app =
			        (VoiceCommanderApplication) activity.getApplicationContext();
			app.showFloatingButton = !app.showFloatingButton;
			LangResourceHelper.startDaemon(activity, "ChangeFloating");
			SharedPreferences settings =
			        PreferenceManager.getDefaultSharedPreferences(activity);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("Display floating button", app.showFloatingButton);
			// commit writes the preference synchronously, under the same key string that must be
			// used wherever it is read.
			editor.commit();
			// Gray means the floating button is shown and orange means hidden; showInitiating uses
			// the same mapping, and the two must stay in step.
			if (app.showFloatingButton) {
				floatingButton.setImageResource(R.drawable.pin_gray);
			} else {
				floatingButton.setImageResource(R.drawable.pin_orange);
			}
			break;
		case R.id.BTN_SMS_NEXT:
		case R.id.BTN_SMS_PREV:
		case R.id.BTN_SMS_RESTART:
			// The tag is the SMS index stored by showSmsItem. A button without an Integer tag does
			// nothing, so taps before any SMS is shown are dropped.
			Object obj = view.getTag();
			if (obj != null && obj instanceof Integer) {
				final int index = (Integer) obj;
				activity.commandSender.readSms(index);
			}
			break;
		default:
			Logger.error("Unknown view: 0x%08x", view.getId());
			break;
		}
	}

	/**
	 * Maps each list to an action and dispatches it with the selected index in the
	 * "com.prilaren.cvc.SelectIndex" extra. That index is the row position, except for the phone
	 * list, which sends the number id carried by the row view. A click from an unknown list only
	 * logs, and since intent stays null nothing is dispatched.
	 */
	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		Intent intent = null;
		Bundle bundle = null;

		if (parent.getId() == R.id.LIST) {
			intent = new Intent(ActionNames.ACTION_FIND_CONTACT);
			bundle = new Bundle();
			bundle.putInt("com.prilaren.cvc.SelectIndex", position);

		} else if (parent.getId() == R.id.NBEST_LIST) {
			intent = new Intent(ActionNames.ACTION_SELECT_NBEST);
			bundle = new Bundle();
			bundle.putInt("com.prilaren.cvc.SelectIndex", position);

		} else if (parent.getId() == R.id.MPHONE_LIST) {
			// Get the phone info from the selected item
			PhoneNumberView numberView = (PhoneNumberView) view;

			// The cast above requires every row view of MPHONE_LIST to be a PhoneNumberView. The
			// digits travel with the number id, so the receiver need not look the number up again.
			intent = new Intent(ActionNames.ACTION_SELECT_PHONE);
			bundle = new Bundle();
			bundle.putInt("com.prilaren.cvc.SelectIndex", numberView.getNumberId());
			bundle.putString("com.prilaren.cvc.PhoneNo", numberView.getDigits());
			// The phone type extra is added only when VoiceCommander.isEnabled(activity) returns
			// true, so receivers must cope with it being absent.
			if (VoiceCommander.isEnabled(activity)) {
				bundle.putInt("com.prilaren.cvc.PhoneType", numberView.getType());
			}

		} else if (parent.getId() == R.id.DIGIT_LIST) {
			intent = new Intent(ActionNames.ACTION_SELECT_DIGIT);
			bundle = new Bundle();
			bundle.putInt("com.prilaren.cvc.SelectIndex", position);

		} else {
			Logger.error("Unknown AdapterView: 0x%08x", parent.getId());
		}

		if (intent != null) {
			intent.putExtras(bundle);
			activity.commandSender.dispatch(intent);
		}
	}

	// Methods

	protected final void showInitiating() {
		// The title is the looked-up app title with the application's titleSuffix appended.
		String title = activity.stringLookup.lookupPrompt("VCStaticPrompt", "IDS_APP_TITLE") + VoiceCommanderApplication.titleSuffix;
		String prompt = activity.stringLookup.lookupPrompt("VCStaticPrompt", "IDS_MAIN");

		// A null or empty IDS_MAIN prompt falls back to the literal "Initiating".
		if ((prompt == null) || (prompt.length() <= 0)) {
			prompt = "Initiating"; // "初始化";
		}

		// The start-up layout is the only one that shows the command text and its scroll view. It
		// also resets the bar to 0 so leftover progress from an earlier run is cleared.
		commandText.setVisibility(View.VISIBLE);
		commandScroll.setVisibility(View.VISIBLE);
		messageText.setVisibility(View.GONE);
		messageTextEx.setVisibility(View.GONE);

		contactList.setVisibility(View.GONE);
		nbestList.setVisibility(View.GONE);
		digitList.setVisibility(View.GONE);
		phoneList.setVisibility(View.GONE);

		progressBar.setVisibility(View.VISIBLE);
		progressBar.setProgress(0);

		smsButtonGroup.setVisibility(View.GONE);
		restartButton.setVisibility(View.VISIBLE);
		floatingButton.setVisibility(View.VISIBLE);

		if (prompt != null)
			commandText.setFormattedText(prompt);

		messageText.setText(" ");

		if ((title != null) && (title.length() > 0)) {
			activity.setTitle(title);
		}

		// Restores the pin icon from the application flag, using the mapping in onClick's
		// floating-button case.
		VoiceCommanderApplication app =
		        (VoiceCommanderApplication) activity.getApplicationContext();
		if (app.showFloatingButton) {
			floatingButton.setImageResource(R.drawable.pin_gray);
		} else {
			floatingButton.setImageResource(R.drawable.pin_orange);
		}
	}

	/**
	 * The state packs a kind flag in bits 0x1000 to 0x8000 and a number in its low 12 bits, which
	 * is passed on as state & 0xfff. Flags are tested in order and the first one set wins, so
	 * 0x4003 calls buildCallPrompt(data, 3), while 0x3005 takes the 0x1000 branch. Each entry of
	 * result must be a VCContact, and the first entry is the default contact.
	 */
	protected final void showResult(int state, String data, Parcelable[] result) {
		ContactViewAdapter adapter2 = null;
		PhoneNumberViewAdapter adapter = null;
		String result_msg = null;
		boolean enableProgressBar = true;
		boolean enableRestartBtn = true;
		boolean enableFloatingBtn = true;
		VCContact def = null;

		// An empty or null result leaves def null, which buildContactCallPrompt then receives as
		// is.
		if ((result != null) && (result.length > 0)) {
			def = (VCContact) result[0];
		}

		// 1. Assign the alternative candidates.
		if ((state & 0x1000) != 0) {
			result_msg = activity.stringLookup.buildNoNumberForNumber(data);
			enableProgressBar = false;

		} else if ((state & 0x2000) != 0) {
			result_msg = activity.stringLookup.buildNoNumberPrompt(data, state & 0xfff);
			enableProgressBar = false;

		} else if ((state & 0x4000) != 0) {
			result_msg = activity.stringLookup.buildCallPrompt(data, state & 0xfff);

		} else if ((0x8000 & state) != 0) {
			result_msg = activity.stringLookup.buildContactCallPrompt(data, state & 0xfff, def);

		} else {
			// With no known flag, result_msg stays null and the message text is set to null
			// further down.
			Logger.error("Invalid state: %d", state); // Should not happen !!
		}

		// 2. Show the alternative candidates.
		if ((result != null) && (result.length > 1)) {
			// More than one contact shows them all as candidates in the N-best list. This turns
			// the progress bar back on even for the 0x1000 and 0x2000 cases that hid it.
			adapter2 = new ContactViewAdapter(activity);
			for (Parcelable tmp : result) {
				VCContact con = (VCContact) tmp;

				adapter2.addContact(con);
			}
			enableProgressBar = true;

		} else if ((result != null) && (result.length == 1) && (def != null)) {
			// A single contact instead lists its phone numbers. A contact with no numbers gets no
			// list, and the bar keeps whatever the state branch chose.
			int numCount = def.getPhoneNumberCount();

			if (numCount > 0) {
				adapter = new PhoneNumberViewAdapter(activity);
				for (int j = 0; j < numCount; j++) {
					adapter.addNumber(def.getPhoneNumber(j));
				}
				enableProgressBar = true;
			}
		}

		commandText.setVisibility(View.GONE);
		commandScroll.setVisibility(View.GONE);
		messageText.setVisibility(View.VISIBLE);
		messageTextEx.setVisibility(View.GONE);

		contactList.setVisibility(View.GONE);
		nbestList.setVisibility(adapter2 != null ? View.VISIBLE : View.GONE);
		digitList.setVisibility(View.GONE);
		phoneList.setVisibility(adapter != null ? View.VISIBLE : View.GONE);

		progressBar.setVisibility(enableProgressBar ? View.VISIBLE : View.GONE);

		smsButtonGroup.setVisibility(View.GONE);
		// Restart and floating buttons appear only when at least one contact came back; an empty
		// result hides both.
		restartButton.setVisibility((enableRestartBtn && result != null && result.length > 0) ? View.VISIBLE
		        : View.GONE);
		floatingButton
		        .setVisibility((enableFloatingBtn && result != null && result.length > 0) ? View.VISIBLE
		                : View.GONE);

		messageText.setText(result_msg);

		// The adapter is set before focusing and selecting row 0, so the first candidate is
		// highlighted. The N-best list takes precedence because at most one adapter is ever built.
		if (adapter2 != null) {
			nbestList.setAdapter(adapter2);
			nbestList.setFocusableInTouchMode(true);
			nbestList.requestFocus();
			nbestList.setItemsCanFocus(true);
			nbestList.setSelection(0);

			// Show a message to remind user to select the alternative candidates manually.
			String helpMsg = activity.stringLookup.lookupPrompt("VCStaticPrompt", "IDS_MSG_NBEST_HINT");
			// The hint toast appears only for multiple contacts, not for the single-contact phone
			// list.
			Toast.makeText(activity, helpMsg, Toast.LENGTH_LONG).show();

		} else if (adapter != null) {
			phoneList.setAdapter(adapter);
			phoneList.setFocusableInTouchMode(true);
			phoneList.requestFocus();
			phoneList.setItemsCanFocus(true);
			phoneList.setSelection(0);
		}
	}

	protected final void showContactList(Parcelable[] result) {
		// A null result gives count 0 and an empty list; each entry must be a VCContact.
		ContactAdapter adapter = new ContactAdapter(activity);
		int count = ((result != null) ? result.length : 0);

		for (int i = 0; i < count; i++) {
			VCContact con = (VCContact) result[i];

			adapter.addContact(con);
		}

		commandText.setVisibility(View.GONE);
		commandScroll.setVisibility(View.GONE);
		messageText.setVisibility(View.VISIBLE);
		messageTextEx.setVisibility(View.GONE);

		contactList.setVisibility(View.VISIBLE);
		nbestList.setVisibility(View.GONE);
		digitList.setVisibility(View.GONE);
		phoneList.setVisibility(View.GONE);

		progressBar.setVisibility(View.GONE);

		smsButtonGroup.setVisibility(View.GONE);
		restartButton.setVisibility(View.VISIBLE);
		floatingButton.setVisibility(View.VISIBLE);

		// Rows chosen here dispatch ACTION_FIND_CONTACT with the row position from onItemClick.
		messageText.setText(activity.stringLookup.lookupPrompt("VCStaticPrompt", "IDS_SELECT"));

		contactList.setAdapter(adapter);
		contactList.setFocusableInTouchMode(true);
		contactList.requestFocus();
		contactList.setItemsCanFocus(true);
		contactList.setSelection(0);
	}

	/**
	 * Show the prompt to ask user to say dial numbers.
	 * 顯示告知使用者可以語音輸入電話號碼的提示訊息。
	 */
	protected final void showNumberPrompt() {
		// Builds the say-a-number prompt, then a second line listing the accepted digit counts.
		byte[] validNumberLength = activity.stringLookup.getLegalDigitLengths();
		StringBuffer prompt = new StringBuffer(activity.stringLookup.lookupPrompt("VCStaticPrompt", "IDS_SAY_NUMBER"));

		prompt.append("\n");
		prompt.append(activity.stringLookup.lookupPrompt("VCStaticPrompt", "IDS_VALID_DIGIT_NUMBER"));
		if ((validNumberLength != null) && (validNumberLength.length > 0)) {
			int length = validNumberLength.length;

			for (int i = 0; i < length; i++) {
				if (i > 0)
					prompt.append(", ");
				// Each byte widens to int, so it is appended in decimal. Lengths {7, 8, 10}
				// produce "7, 8, 10".
				prompt.append(validNumberLength[i]);
			}
		} else {
			// A null or empty length table shows the IDS_NO_LENGTH_LIMIT text instead of a list.
			prompt.append(activity.stringLookup.lookupPrompt("VCStaticPrompt", "IDS_NO_LENGTH_LIMIT"));
		}

		commandText.setVisibility(View.GONE);
		commandScroll.setVisibility(View.GONE);
		messageText.setVisibility(View.VISIBLE);
		messageTextEx.setVisibility(View.GONE);

		contactList.setVisibility(View.GONE);
		nbestList.setVisibility(View.GONE);
		digitList.setVisibility(View.GONE);
		phoneList.setVisibility(View.GONE);

		progressBar.setVisibility(View.VISIBLE);

		smsButtonGroup.setVisibility(View.GONE);
		restartButton.setVisibility(View.VISIBLE);
		floatingButton.setVisibility(View.VISIBLE);

		messageText.setText(prompt);
	}

	/**
	 * A choice list appears only for more than one candidate. With one or none, only the
	 * confirmation prompt for numberList is shown.
	 */
	protected final void showPhoneNumbers(String numberList, Parcelable[] result) {
		PhoneNumberAdapter adapter = null;
		boolean enableSelectList = ((result != null) && (result.length > 1));

		// 1. Show contact name + N-Best phone numbers.
		if (enableSelectList) {
			adapter = new PhoneNumberAdapter(activity);
		}

		// 2. Change the action for N-Best candidates selection.
		activity.menuMode = 12;

		if (enableSelectList) {
			for (Parcelable tmp : result) {
				VCPhoneNumber no = (VCPhoneNumber) tmp;

				// Each entry must be a VCPhoneNumber. These rows go into digitList, so a tap
				// dispatches ACTION_SELECT_DIGIT with the row position.
				adapter.addPhoneNumber(no);
			}
		}

		commandText.setVisibility(View.GONE);
		commandScroll.setVisibility(View.GONE);
		messageText.setVisibility(View.VISIBLE);
		messageTextEx.setVisibility(View.GONE);

		contactList.setVisibility(View.GONE);
		nbestList.setVisibility(View.GONE);
		digitList.setVisibility(enableSelectList ? View.VISIBLE : View.GONE);
		phoneList.setVisibility(View.GONE);

		progressBar.setVisibility(View.VISIBLE);

		smsButtonGroup.setVisibility(View.GONE);
		restartButton.setVisibility(View.VISIBLE);
		floatingButton.setVisibility(View.VISIBLE);

		messageText.setText(activity.stringLookup.buildDigitDialConfirmPrompt(numberList));

		if (enableSelectList) {
			digitList.setAdapter(adapter);
			digitList.setFocusableInTouchMode(true);
			digitList.requestFocus();
			digitList.setItemsCanFocus(true);
			digitList.setSelection(0);

			// Show a message to remind user to select the alternative candidates manually.
			String helpMsg = activity.stringLookup.lookupPrompt("VCStaticPrompt", "IDS_MSG_NBEST_HINT");
			Toast.makeText(activity, helpMsg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Each ApplicationInfo is packed into one VCContact name for a mode-2 ContactModeAdapter. The
	 * rows sit in nbestList, so a tap dispatches ACTION_SELECT_NBEST with the row position.
	 */
	protected final void showAppList(String message, Parcelable[] result) {
		ContactModeAdapter adapter = new ContactModeAdapter(activity, 2);
		int count = ((result != null) ? result.length : 0);

		for (int i = 0; i < count; i++) {
			ApplicationInfo app = (ApplicationInfo) result[i];
			StringBuffer buf = new StringBuffer();
			VCContact con = new VCContact();

			// Name "Foo", package "a.b" and a null class give the chars 3, 3, 0 followed by
			// "Fooa.b". A null part counts as length 0 and adds no text. A length above 65535 is
			// cut to its low 16 bits by the char cast.
			buf.append((char) ((app.name != null) ? app.name.length() : 0))
			        .append((char) ((app.packageName != null) ? app.packageName.length() : 0))
			        .append((char) ((app.className != null) ? app.className.length() : 0))
			        .append((app.name != null) ? app.name : "")
			        .append((app.packageName != null) ? app.packageName : "")
			        .append((app.className != null) ? app.className : "");

			// Three length characters followed by name, package and class
			con.setName(buf.toString());
			con.setContactType(0);
			adapter.addContact(con);
		}

		commandText.setVisibility(View.GONE);
		commandScroll.setVisibility(View.GONE);
		messageText.setVisibility(View.VISIBLE);
		messageTextEx.setVisibility(View.GONE);

		contactList.setVisibility(View.GONE);
		nbestList.setVisibility(View.VISIBLE);
		digitList.setVisibility(View.GONE);
		phoneList.setVisibility(View.GONE);

		// Progress, restart and floating buttons are all hidden while an app is chosen.
		progressBar.setVisibility(View.GONE);

		smsButtonGroup.setVisibility(View.GONE);
		restartButton.setVisibility(View.GONE);
		floatingButton.setVisibility(View.GONE);

		messageText.setText(message);

		nbestList.setAdapter(adapter);
		nbestList.setFocusableInTouchMode(true);
		nbestList.requestFocus();
		nbestList.setItemsCanFocus(true);
		nbestList.setSelection(0);
	}

	/**
	 * The list uses ContactModeAdapter mode 1, pairing each name with its music type.
	 */
	protected final void showNBestList(String name, String[] list, int[] types) {
		ContactModeAdapter adapter = new ContactModeAdapter(activity, 1);
		// This uses the shorter of the two arrays, so names and types of unequal length never
		// index past either one. A null array gives an empty list.
		int count =
		        Math.min(((list != null) ? list.length : 0), ((types != null) ? types.length
		                : 0));

		for (int i = 0; i < count; i++) {
			VCContact con = new VCContact();

			// A row's type comes from the same index of types, so list and types must be kept in
			// matching order.
			con.setName(list[i]);
			con.setContactType(types[i]);
			adapter.addContact(con);
		}

		commandText.setVisibility(View.GONE);
		commandScroll.setVisibility(View.GONE);
		messageText.setVisibility(View.VISIBLE);
		messageTextEx.setVisibility(View.GONE);

		contactList.setVisibility(View.GONE);
		nbestList.setVisibility(View.VISIBLE);
		digitList.setVisibility(View.GONE);
		phoneList.setVisibility(View.GONE);

		progressBar.setVisibility(View.GONE);

		smsButtonGroup.setVisibility(View.GONE);
		restartButton.setVisibility(View.GONE);
		floatingButton.setVisibility(View.GONE);

		// Taps here go through nbestList, so onItemClick dispatches ACTION_SELECT_NBEST with the
		// row position.
		messageText.setText(activity.stringLookup.buildPlayPrompt(name));

		nbestList.setAdapter(adapter);
		nbestList.setFocusableInTouchMode(true);
		nbestList.requestFocus();
		nbestList.setItemsCanFocus(true);
		nbestList.setSelection(0);
	}

	/**
	 * When musicIsEmpty is true, the no-music prompt is shown and state is ignored.
	 */
	protected final void showMusicHint(int state, boolean musicIsEmpty) {
		String result_msg = null;

		if (musicIsEmpty) {
			result_msg = activity.stringLookup.getNoMusicPrompt();

		} else {
			// 37 through 41 are the music command states. Any other state leaves the message
			// null, and showText then sets null text.
			switch (state) {
			case 37:
				result_msg = activity.stringLookup.getPlayMusicPrompt();
				break;

			case 38:
				result_msg = activity.stringLookup.getPausePrompt();
				break;

			case 39:
				result_msg = activity.stringLookup.getResumePrompt();
				break;

			case 40:
				result_msg = activity.stringLookup.getPreviousPrompt();
				break;

			case 41:
				result_msg = activity.stringLookup.getNextPrompt();
				break;
			}
		}

		showText(result_msg);
	}

	/**
	 * A non-null status shows a call confirmation with the progress bar. A null status shows the
	 * call-history prompt with the bar hidden, and in both cases the restart and floating buttons
	 * are hidden.
	 */
	protected final void showStatus(String status) {
		commandText.setVisibility(View.GONE);
		commandScroll.setVisibility(View.GONE);
		messageText.setVisibility(View.VISIBLE);
		messageTextEx.setVisibility(View.GONE);

		contactList.setVisibility(View.GONE);
		nbestList.setVisibility(View.GONE);
		digitList.setVisibility(View.GONE);
		phoneList.setVisibility(View.GONE);

		progressBar.setVisibility((status != null) ? View.VISIBLE : View.GONE);

		smsButtonGroup.setVisibility(View.GONE);
		restartButton.setVisibility(View.GONE);
		floatingButton.setVisibility(View.GONE);

		messageText.setText((status != null) ? activity.stringLookup.buildCallConfirmPrompt(status)
		        : activity.stringLookup.getCallHistoryPrompt());
	}

	/**
	 * Plain message layout shared by several show methods: everything but messageText is hidden.
	 * Since the progress bar is hidden here, updateProgress calls are dropped until another screen
	 * shows it again.
	 */
	private void showText(String text) {
		commandText.setVisibility(View.GONE);
		commandScroll.setVisibility(View.GONE);
		messageText.setVisibility(View.VISIBLE);
		messageTextEx.setVisibility(View.GONE);

		contactList.setVisibility(View.GONE);
		nbestList.setVisibility(View.GONE);
		digitList.setVisibility(View.GONE);
		phoneList.setVisibility(View.GONE);

		progressBar.setVisibility(View.GONE);

		smsButtonGroup.setVisibility(View.GONE);
		restartButton.setVisibility(View.GONE);
		floatingButton.setVisibility(View.GONE);

		messageText.setText(text);
	}

	protected final void showReadyMessage() {
		// Delegates to showText, so this screen has no progress bar or buttons.
		showText(activity.stringLookup.buildNoNumberDefaultPrompt());
	}

	protected final void showPrompt(String prompt) {
		showText(activity.stringLookup.buildTimeNowPrompt(prompt));
	}

	/**
	 * Zero or a negative count shows the no-SMS prompt; any positive count is passed on to
	 * buildSmsNumPrompt.
	 */
	protected final void showCountMessage(int count) {
		String msg = null;

		if (count > 0) {
			msg = activity.stringLookup.buildSmsNumPrompt(count);
		} else {
			msg = activity.stringLookup.getSmsNonePrompt();
		}

		showText(msg);
	}

	/**
	 * Uses messageTextEx instead of messageText and shows the SMS button group in place of restart
	 * and floating. The sender is the sender name when it is not null, otherwise the sender
	 * number. A null item gives no sender line and an empty body.
	 */
	protected final void showSmsItem(SmsManager.SmsItem item, int index, int count) {
		StringBuffer sb = new StringBuffer();
		final String senderText = (item != null) ? ((item.getSenderName() != null) ? item.getSenderName() : item.getSenderNumber())
		        : null;

		commandText.setVisibility(View.GONE);
		commandScroll.setVisibility(View.GONE);
		messageText.setVisibility(View.GONE);
		messageTextEx.setVisibility(View.VISIBLE);

		contactList.setVisibility(View.GONE);
		nbestList.setVisibility(View.GONE);
		digitList.setVisibility(View.GONE);
		phoneList.setVisibility(View.GONE);

		progressBar.setVisibility(View.GONE);

		smsButtonGroup.setVisibility(View.VISIBLE);
		restartButton.setVisibility(View.GONE);
		floatingButton.setVisibility(View.GONE);

		// Tags carry the SMS index that onClick passes to readSms. The previous button holds
		// index - 1 even at index 0, where it is disabled. For example, index 2 with count 5 tags
		// 1, 2 and 3 and enables both arrows. With count 5 and index 4, Next is disabled.
		smsPrevButton.setEnabled(index > 0);
		smsPrevButton.setTag(Integer.valueOf(index - 1));
		smsRestartButton.setTag(Integer.valueOf(index));
		smsNextButton.setEnabled(index < count - 1);
		smsNextButton.setTag(Integer.valueOf(index + 1));

		// The shown position is 1-based, so index 0 appears as 1 between the IDS_SMS_F and
		// IDS_SMS_B prompts.
		sb.append(activity.stringLookup.joinPrompts("IDS_SMS_F", String.valueOf(index + 1),
		        "IDS_SMS_B"));
		sb.append("\n");
		if (senderText != null) {
			sb.append(activity.stringLookup.lookupPrompt("VCStaticPrompt", "IDS_SMS_SENDER"));
			sb.append("\t");
			sb.append(senderText);
			sb.append("\n");
		}
		// A blank line separates the header from the message body.
		sb.append("\n").append((item != null) ? item.getBody() : "");
		messageTextEx.setText(sb);
	}

	protected final void setCommandIndicator(boolean on) {
		// Only forwards the flag to commandText, which keeps its current text.
		commandText.setFormatting(on);
	}

	/**
	 * With increase set, progress is a delta added to the bar; otherwise it is the new absolute
	 * value. The bar is clamped to its range by ProgressBar. For example, at 40, updateProgress(5,
	 * true, 80) moves it to 45 and tints it red. Calls arriving while the bar is hidden are
	 * dropped, not queued.
	 */
	protected final void updateProgress(int progress, boolean increase, int volume) {
		if (progressBar.getVisibility() != View.VISIBLE) {
			Logger.info("Progress bar not visible");
			return;
		}

		// A negative value is rejected for both modes, so this method can never decrease the bar
		// incrementally.
		if (progress < 0) {
			Logger.error("Invalid value: %d", progress);
			return;
		}

		// Assign progress.
		if (increase) {
			progressBar.incrementProgressBy(progress);
		} else {
			progressBar.setProgress(progress);
		}

		// Assign progress bar color.
		if (increase) {
			Drawable draw = progressBar.getProgressDrawable();
			// The filter is only recomputed on incremental updates. A volume of 75 or more tints the
			// bar red, 0 or less tints it dark gray, and values between clear the tint. An
			// absolute setProgress always clears the tint.
			ColorFilter cf = (volume >= 75) ? redFilter : ((volume <= 0) ? grayFilter : null);

			draw.setColorFilter(cf);

		} else {
			progressBar.getProgressDrawable().setColorFilter(null);
		}

		// Forces a redraw so the new colour filter shows at once.
		progressBar.invalidate();
	}

	/**
	 * The new max also moves the 90% limit that onClick uses to ignore restart taps. A zero or
	 * negative value is logged and the old max is kept.
	 */
	protected final void setProgressMax(int number) {
		if (number <= 0) {
			Logger.error("Invalid value: %d", number);
			return;
		}

		progressBar.setMax(number);
		progressBar.invalidate();
	}
}

/*
 * Activity that lists the supported languages and shows the current one; a click goes to
 * LangItemClickListener, and changeLanguage sends the request as a local ACTION_CHANGE_LANGUAGE
 * broadcast. Static created and resumed counters let other code ask whether a page exists or is
 * visible, and finishAll asks every instance to finish through FinishReceiver. The page reports
 * itself shown to the application on resume. It reports itself hidden on pause during a phone
 * call, and on stop when no page is active.
 */
package com.prilaren.VocabSetting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.prilaren.voicecommander.RUS.R;
import com.prilaren.voicecommander.VoiceCommanderApplication;
import com.prilaren.cvc.config.ActionNames;
import com.prilaren.cvc.config2.LangResourceHelper;
import com.prilaren.engine.VCUtil;
import com.prilaren.utility.EnabledChecker;
import com.prilaren.utility.ItemAdapter;
import com.prilaren.utility.Logger;
import com.prilaren.utility.SystemUtils;

public class LangSettingPage extends Activity implements Finishable {
	/**
	 * Raised in onCreate, lowered in onDestroy, and read by hasCreatedInstance and finishAll.
	 */
	private static int createdCount = 0;    //it may be not so safe
	/**
	 * Moves only when the per-instance resumed flag changes, so repeated onResume or onPause calls
	 * do not skew it.
	 */
	private static int resumedCount = 0;
	
	private FinishReceiver finishReceiver = null;
	
	private ListView listView = null;
	private TextView curLangView = null;    
							
	/**
	 * langNames parallels this array index by index.
	 */
	short[]	langCodes = null;
	String[] langNames = null;
	
	/**
	 * Set in onCreate to the position of the current language, or left at -1 when that language is
	 * not in the list.
	 */
	int selectedLangIndex = -1;          //last selected/clicked item
	int langIndex = 0;                   //index for changing language
	
	private boolean resumed = false;
	public static boolean hasResumedInstance() {
		return resumedCount > 0;
	}
	public static boolean hasCreatedInstance() {
		return createdCount > 0;
	}
	/**
	 * Finish all instance the pages
	 * Note:
	 *   It would return when create count is 0 or the wait ticks run out.
	 * Return:
	 *   When return true, page has quit exactly.
	 *   When return false, it may be closing
	 */
	public static boolean finishAll(Context context) {
		if (hasCreatedInstance() && context != null) {
			// toTickCount(0) is 0, so the wait loop below does not run and the result only shows
			// whether instances remain right after sending.
			int tick = FinishReceiver.toTickCount(0);	//quit now
			FinishReceiver.sendFinish(context, LangSettingPage.class);
			
			//wait for finish() all instance,
			//loop condition: no instance
			while (tick > 0 && hasCreatedInstance()) {	//test for instance stopping
				--tick;
				try {
					// Each wait sleeps 16 ms, since 1000/60 is integer division.
					Thread.sleep(1000/60);
				}
				catch(InterruptedException exp) {
					//do nothing
				}
			}
		}
		return !hasCreatedInstance();
	}
	
	private EnabledChecker enabledChecker = new NotCurrentLangFilter(this);
	private AdapterView.OnItemClickListener itemClickListener = new LangItemClickListener(this);
	private DialogInterface.OnClickListener dialogClickListener = new LangChangeConfirmListener(this); 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createdCount++;
		this.finishReceiver = FinishReceiver.create(this, this);
		
		setContentView(R.layout.page_langset);
		setVolumeControlStream(VoiceCommanderApplication.audioStream);
		
		// Without any supported language the page cannot be built, so creation throws.
		if((langCodes = LangResourceHelper.getSupportedLangs()).length <= 0) {
			throw new RuntimeException("LangSettingPage(): get Support language fail!!!");
		}
		
		langNames = new String[langCodes.length];
		fillLanguageNames(langCodes);
		
		short langCode = VCUtil.getSpecifiedLanguage();
		
		(curLangView = (TextView)findViewById(R.id.textCurLang)).setText(
			String.format("%s %s", VocabSetting.getSettingString("IDS_CURR_LANG"), languageName(langCode))
		);
		
		// Scans from the end and stops at the first match, so with duplicate codes the last
		// position wins.
		for(int i = langCodes.length-1; selectedLangIndex < 0 && i >= 0; --i) {
			if(langCodes[i] == langCode) {
				selectedLangIndex = i;
			}
		}

		listView = (ListView)findViewById(R.id.listLangSet);
		ItemAdapter adapter = new ItemAdapter(this, enabledChecker);
		listView.setAdapter(adapter);
		adapter.setItems(langNames);
		listView.setOnItemClickListener(itemClickListener);

		setTitle(getIntent().getStringExtra("com.prilaren.VocabSetting.TIT_PAGE"));
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		resumedCount += resumed ? 0 : 1;
		resumed = true;
		((VoiceCommanderApplication)getApplication()).onActivityShown();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		resumedCount -= resumed ? 1 : 0;
		resumed = false;
		
		if(SystemUtils.isPhoneInCall(this)) {
			((VoiceCommanderApplication)getApplication()).onActivityHidden();
		}
		
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		if(!LangResourceHelper.anyPageActive()) {
			((VoiceCommanderApplication)getApplication()).onActivityHidden();
		}
		
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.finishReceiver != null)
			this.finishReceiver.release();
		// A page destroyed while still counted as resumed also leaves the resumed count.
		resumedCount -= resumed ? 1 : 0;
		createdCount--;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Yes and No both report to dialogClickListener, each with its own button code.
		case 1:	//language change confirmation
			dialog = new AlertDialog.Builder(LangSettingPage.this)
	        	.setCancelable(true)
	        	.setTitle(VocabSetting.getSettingString("IDS_LANGUAGE_SETTING"))
	            .setIcon(R.drawable.star_big_on)
	            .setMessage(VocabSetting.getSettingString("IDS_LANG_CHANGE_CONFIRM"))
	            .setPositiveButton(VocabSetting.getSettingString("IDS_YES"), dialogClickListener)
	            .setNegativeButton(VocabSetting.getSettingString("IDS_NO"), dialogClickListener)
	            .create();
			break;
		}
		
		return dialog;
	}
	
	//-- packet functions
	/*
	 * Broadcast the language change request locally
	 */
	static void changeLanguage(LangSettingPage page, int langCode, String langPrompt) {
		Logger.debug("[changeLang] code =%04X", langCode);
		Intent intent = new Intent(ActionNames.ACTION_CHANGE_LANGUAGE);
		intent.putExtra("com.prilaren.cvc.LanguageCode", langCode);
		intent.putExtra("com.prilaren.cvc.LanguagePrompt", langPrompt);
		LocalBroadcastManager.getInstance(page).sendBroadcast(intent);
	}
	
	private void fillLanguageNames(final short[] codes) {
		for(int i = 0; i < codes.length; ++i)
			langNames[i] = languageName(langCodes[i]);
	}
	
	/*
	 * Language Key String
	 */
	private static String languageName(short langCode) {
		// The key holds the code as four uppercase hex digits; code 0x1A reads "IDS_LANG_001A".
		return VocabSetting.getSettingString(String.format("IDS_LANG_%04X", langCode));
	}
}

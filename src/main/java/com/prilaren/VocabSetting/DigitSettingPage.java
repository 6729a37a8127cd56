/*
 * Activity for choosing up to four allowed digit-dial number lengths of 1 to 18 digits each, or
 * for lifting the limit with a checkbox, starting from values read through VocabSetting.
 * setupViews builds the adapters and spinners and runs again on a configuration change. Selection
 * and click events go to listener objects and a Handler built with this activity. Static counters
 * let waitForClose ask open pages to finish, and the lifecycle hooks tell
 * VoiceCommanderApplication when the page is shown or hidden.
 */
package com.prilaren.VocabSetting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.prilaren.voicecommander.RUS.R;
import com.prilaren.voicecommander.VoiceCommanderApplication;
import com.prilaren.cvc.config2.LangResourceHelper;
import com.prilaren.utility.Logger;
import com.prilaren.utility.SystemUtils;

public class DigitSettingPage extends Activity implements Finishable {
	public static boolean isAnyResumed()
	{
		return resumedCount > 0;
	}
	
	public static boolean isCreated()
	{
		return createdCount > 0;
	}
	
	public static boolean waitForClose(Context context)
	{
		if (isCreated() && context != null)
		{
			// Waits in 16 ms steps for every instance to be destroyed and gives up after the tick
			// count from toTickCount; an interrupt only cuts one sleep short.
			int timeOut = FinishReceiver.toTickCount(0L);
			FinishReceiver.sendFinish(context, DigitSettingPage.class);
			while (timeOut-- > 0 && isCreated())
			{
				try
				{
					Thread.sleep(16);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
		return !isCreated();
	}

	/**
	 * Zero means the enabled text colour has not been captured yet; applyEnabledState fills it
	 * from the first TextView it colours, and every instance then shares it.
	 */
	private static int defaultTextColor = 0;
	private static int disabledTextColor = Color.GRAY;

	private static int createdCount = 0;
	private static int resumedCount = 0;
	
	private FinishReceiver finishReceiver = null;
	private ArrayAdapter lengthAdapter1 = null;
	private ArrayAdapter lengthAdapter2 = null;
	private ArrayAdapter lengthAdapter3 = null;
	private ArrayAdapter lengthAdapter4 = null;
	SpinnerEx spinLength1 = null;
	SpinnerEx spinLength2 = null;
	SpinnerEx spinLength3 = null;
	SpinnerEx spinLength4 = null;
	CheckBox noConstraintBox = null;
	
	private boolean resumed = false;
	
	/**
	 * These helpers are built with the activity at construction, before onCreate, so each run of
	 * setupViews attaches the same objects.
	 */
	private AdapterView.OnItemSelectedListener itemSelectedListener =
		new DigitLengthSelectListener(this);
	
	private View.OnClickListener clickListener = 
		new NoConstraintClickListener(this);

	private Handler handler = 
		new DigitStateHandler(this);
	
    /** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		createdCount++;
		finishReceiver = FinishReceiver.create(this, this);

        // The volume keys on this page adjust the stream that the application uses for audio.
        setVolumeControlStream(VoiceCommanderApplication.audioStream);

        setupViews();
    }
    
    @Override
    protected void onStart()
    {
    	super.onStart();
    }
    
    @Override
    protected void onResume() {
		// The resumed flag keeps one instance from being counted twice.
		resumedCount += (resumed) ? 0 : 1;
		resumed = true;
		
		((VoiceCommanderApplication)this.getApplication()).onActivityShown();

         super.onResume();
	}
	
    @Override
	protected void onPause()
	{
		resumedCount -= (resumed) ? 1 : 0;
		resumed = false;
		
        // The page is reported hidden at pause only during a phone call; otherwise that report is
        // left to onStop.
        if(SystemUtils.isPhoneInCall(this))
        {
			((VoiceCommanderApplication)this.getApplication()).onActivityHidden();
        }
		
		super.onPause();
	}
	
    @Override
    protected void onStop()
    {
    	// Reports the application hidden only when LangResourceHelper.anyPageActive() finds no
    	// page active.
    	if (!LangResourceHelper.anyPageActive())
    	{
    		((VoiceCommanderApplication)this.getApplication()).onActivityHidden();
    	}
		super.onStop();
    }
	
    @Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if (finishReceiver != null)
		{
			finishReceiver.release();
		}
		
		// A page destroyed while still marked resumed leaves resumedCount here.
		resumedCount -= (resumed) ? 1 : 0;
		createdCount--;
	}
	
    // Posts message 0 to the handler shortly after the activity has resumed
    @Override
    protected void onPostResume()
    {
    	super.onPostResume();
    	handler.sendMessageDelayed(handler.obtainMessage(0), 50);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	
    	// Ids 1 to 4 are the ones setupViews gave the spinners through setDialogId, so each builds
    	// its spinner's dialog; any other id returns null.
    	switch(id)
    	{
    	case 1:
    		dialog = spinLength1.createDialog(id);
    		break;
    	case 2:
    		dialog = spinLength2.createDialog(id);
    		break;
    	case 3:
    		dialog = spinLength3.createDialog(id);
    		break;
    	case 4:
    		dialog = spinLength4.createDialog(id);
    		break;
    	default:
    		break;
    	}
    	
    	return dialog;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    	Logger.log("onConfigurationChanged into");
    	// This inflates a fresh layout and new adapters and reloads every selection from
    	// VocabSetting, so the spinners show what VocabSetting holds at that moment.
    	setupViews();
    	
    	super.onConfigurationChanged(newConfig);

    }
    
    private void setupViews()
    {
    	setContentView(R.layout.page_digitset);
    	
    	lengthAdapter1 = new ArrayAdapter(this,R.layout.simple_spinner_item);
    	lengthAdapter1.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
    	lengthAdapter2 = new ArrayAdapter(this,R.layout.simple_spinner_item);
    	lengthAdapter2.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
    	lengthAdapter3 = new ArrayAdapter(this,R.layout.simple_spinner_item);
    	lengthAdapter3.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
    	lengthAdapter4 = new ArrayAdapter(this,R.layout.simple_spinner_item);
    	lengthAdapter4.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
    	
    	populateAdapters();
    	
    	// Any stored NoConstraint value above zero disables all four spinners and checks the box.
    	boolean noConstraint = VocabSetting.readInt("DigitDial", "NoConstraint") > 0;
    	
    	spinLength1 = (SpinnerEx) findViewById(R.id.spinDigitSetLen01);
    	spinLength1.setAdapter(lengthAdapter1);
    	spinLength1.setOnItemSelectedListener(itemSelectedListener);
    	// The first adapter has no none entry, so a stored length n sits at index n - 1: a stored
    	// 5 selects index 4, the 5-digit entry.
    	spinLength1.setSelection(VocabSetting.getInt("DigitDial", "LegalDigitLength1") - 1);
    	spinLength1.setEnabled(!noConstraint);
    	spinLength1.setDialogId(1);

    	spinLength2 = (SpinnerEx) findViewById(R.id.spinDigitSetLen02);
    	spinLength2.setAdapter(lengthAdapter2);
    	spinLength2.setOnItemSelectedListener(itemSelectedListener);
    	// Adapters 2 to 4 begin with none, so the stored value is the index itself: 0 selects
    	// none, and 5 selects the 5-digit entry at index 5.
    	spinLength2.setSelection(VocabSetting.getInt("DigitDial", "LegalDigitLength2"));
    	spinLength2.setEnabled(!noConstraint);
    	spinLength2.setDialogId(2);
    	
    	spinLength3 = (SpinnerEx) findViewById(R.id.spinDigitSetLen03);
    	spinLength3.setAdapter(lengthAdapter3);
    	spinLength3.setOnItemSelectedListener(itemSelectedListener);
    	spinLength3.setSelection(VocabSetting.getInt("DigitDial", "LegalDigitLength3"));
    	spinLength3.setEnabled(!noConstraint);
    	spinLength3.setDialogId(3);
    	
    	spinLength4 = (SpinnerEx) findViewById(R.id.spinDigitSetLen04);
    	spinLength4.setAdapter(lengthAdapter4);
    	spinLength4.setOnItemSelectedListener(itemSelectedListener);
    	spinLength4.setSelection(VocabSetting.getInt("DigitDial", "LegalDigitLength4"));
    	spinLength4.setEnabled(!noConstraint);
    	spinLength4.setDialogId(4);
    	
    	noConstraintBox = (CheckBox) findViewById(R.id.digitSet_noConstraint);
    	noConstraintBox.setText(VocabSetting.getSettingString("IDS_NO_CONSTRAINT"));
    	noConstraintBox.setOnClickListener(clickListener);
    	noConstraintBox.setChecked(noConstraint);

        TextView lengthLabel = (TextView) findViewById(R.id.digitset_temp01);
        lengthLabel.setText(VocabSetting.getSettingString("IDS_SET_DIGIT_NUMBER_LENGTH"));

        // The title comes from a string extra on the launching intent.
        setTitle(getIntent().getStringExtra("com.prilaren.VocabSetting.TIT_PAGE"));
    }
    
    private void populateAdapters()
    {
    	// Spinner 1 gets 18 entries and spinners 2 to 4 get 19, because only those begin with
    	// none, so only the first slot cannot be left empty.
    	String none = VocabSetting.getSettingString("IDS_NONE");
    	lengthAdapter2.add(none);
    	lengthAdapter3.add(none);
    	lengthAdapter4.add(none);
    	String digitUnit = VocabSetting.getSettingString("IDS_DIGIT_UNIT");
    	for(int i = 1; i <= 18; i++)
    	{
    		lengthAdapter1.add(i + " " + digitUnit);
    		lengthAdapter2.add(i + " " + digitUnit);
    		lengthAdapter3.add(i + " " + digitUnit);
    		lengthAdapter4.add(i + " " + digitUnit);
    	}
    }

    static boolean applyEnabledState(Spinner spinner, boolean enabled)
    {
    	// Returns true only when the selected view is a TextView that got its colour set; a
    	// non-null spinner is enabled or disabled even when nothing is selected.
    	boolean handled = false;
    	if (spinner != null)
    	{
    		View selectedView = spinner.getSelectedView();
    		if (selectedView != null)
    		{
    			TextView textView = null;
    			try
    			{
    				// A selected view of another type raises ClassCastException, which is caught
    				// so the colour step is skipped.
    				textView = (TextView) selectedView;
    			}
    			catch (ClassCastException e)
    			{
    				textView = null;
    			}
    			
    			if (textView != null)
    			{
        			if (defaultTextColor == 0)
        			{
        				defaultTextColor = textView.getTextColors().getDefaultColor();
        			}
        			textView.setTextColor(enabled ? defaultTextColor : disabledTextColor);
    				handled = true;
    			}
    		}

    		spinner.setEnabled(enabled);
    	}
    	
    	return handled;
    }
}

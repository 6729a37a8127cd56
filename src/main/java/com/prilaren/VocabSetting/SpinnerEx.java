/*
 * Spinner that can show its choices in an Activity-managed dialog instead of its own popup. Once
 * setDialogId is given an id, each click re-creates and shows that dialog. The Activity's
 * onCreateDialog must pass the id to createDialog, which builds a single-choice list over the
 * spinner's adapter with the spinner as click listener. onClick then applies the picked position.
 */
package com.prilaren.VocabSetting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.Spinner;

public class SpinnerEx extends Spinner {
	/**
	 * The dialog id of the context UI; -1 keeps the parent's popup.
	 */
	private int dialogId = -1;
	
	/**
	 * Dialog item cancel button's text
	 */
	private String negativeButtonText = null;

	public SpinnerEx(Context context) {
		super(context);
	}
	public SpinnerEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public SpinnerEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * If dialog id is default value(-1), use parent's popup spinner menu,
	 * otherwise use the activity dialog.
	 */
	@Override
	public boolean performClick() {
		// removeDialog drops the cached dialog, so showDialog builds a fresh one with the current
		// selection; the context must be an Activity.
		if(dialogId != -1) {
			((Activity)getContext()).removeDialog(dialogId);
			((Activity)getContext()).showDialog(dialogId);
		} else {
			super.performClick();
		}
		return true;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int position) {
		// Negative positions are ignored, so only a list item changes the selection.
		if (position >= 0)
			setSelection(position);
		dialog.dismiss();
	}
	
	/**
	 * You should assign the dialog identity to this.
	 * 
	 * @param id
	 */
	public final void setDialogId(int id) {
		dialogId = id;
	}
	
	/**
	 * Set the dialog's negative button text
	 * @param negButtonText: the button text
	 */
	public final void setNegativeButtonText(String negButtonText) {
		negativeButtonText = negButtonText;
	}
	
	/**
	 * If dialog id equals to the parameter, create a dialog page and return it.
	 * Or return null.
	 * 
	 * @param id: the calling page's component dialog id.
	 * @return: the id-relative dialog
	 */
	public final Dialog createDialog(int id) {
		Dialog dialog = null;
		
		if(dialogId == id) {
			DelegatingSpinnerAdapter adapter = new DelegatingSpinnerAdapter(getAdapter());
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			
			// The current selection is pre-checked, and this spinner's onClick receives the chosen
			// position.
			builder.setSingleChoiceItems(adapter, getSelectedItemPosition(), this);
			
			CharSequence title = getPrompt();
			if(title != null)
				builder.setTitle(title);
			
			if (negativeButtonText != null)
				builder.setNegativeButton(negativeButtonText, null);
			
			dialog = builder.create();
		}
		return dialog;
	}
}

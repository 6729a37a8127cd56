/*
 * On a click, closes the dialog and shows the market prompt through launchMarket. Whether that
 * prompt is accepted or cancelled, both listeners send ACTION_KILL_SERV through the activity's
 * command sender and then finish the activity, the same as KillServiceClickListener and
 * KillServiceCancelListener.
 */
package com.prilaren.voicecommander;

import android.content.DialogInterface;
import android.content.Intent;

import com.prilaren.cvc.config.ActionNames;

final class ConfirmDialogListener implements DialogInterface.OnClickListener
{
	final VoiceCommanderActivity activity;
	
	ConfirmDialogListener(VoiceCommanderActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		DialogInterface.OnClickListener okListener =
				new DialogInterface.OnClickListener()    
		{
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent intent = new Intent(ActionNames.ACTION_KILL_SERV);
		        activity.commandSender.dispatch(intent);
		        activity.finish();
            }  
        };  

        DialogInterface.OnCancelListener cancelListener =
        		new DialogInterface.OnCancelListener()    
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                Intent intent = new Intent(ActionNames.ACTION_KILL_SERV);
		        activity.commandSender.dispatch(intent);
		        activity.finish();
            }  
        };  
        
		// The clicked dialog is closed before launchMarket gets the listeners for its own prompt.
		dialog.dismiss();
		VoiceCommanderActivity.launchMarket(
				activity, okListener, cancelListener);
	}
}

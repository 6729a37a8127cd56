/*
 * Opens one contact's view screen for VoiceCommander, optionally speaking the name first, then
 * moves the commander to state 21. The stored contact acts as a busy flag: open rejects a new
 * target until reset clears it.
 */
package com.prilaren.voicecommander;

import android.content.Intent;
import android.net.Uri;

import com.prilaren.cvc.ui.VCContact;
import com.prilaren.utility.ContactMgr;
import com.prilaren.utility.Logger;

final class ContactOpener
{
	final VoiceCommander commander;
	
	private VCContact contact;
	private boolean fromSearch;
	
	ContactOpener(VoiceCommander vc)
	{
		commander = vc;
		contact = null;
		fromSearch = false;
	}
	
	protected final void open(VCContact target, boolean isFromSearch, boolean announce)
	{
		// The current session stops even when the call is then rejected.
		commander.stopSession(0L);
		if (contact != null)
		{
			Logger.error("Invalid function call, previous data not reset");
		}
		else
		{
			contact = target;
			fromSearch = isFromSearch;
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.withAppendedPath(
					ContactMgr.getPeopleContentUri(),
					Long.toString(contact.getContactId())));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (announce)
			{
				commander.voicePlayer.speakName(contact, fromSearch);
				commander.playingItem = commander.voicePlayer.startPlayback(true, true);
			}
			try
			{
				// The 200 ms sleep blocks the calling thread before the launch; an interrupt or a
				// failed launch is only logged, and state 21 is still entered.
				Thread.sleep(200);
				commander.startActivity(intent);
			}
			catch (Exception e)
			{
				Logger.error("", e);
			}
			commander.enterState(21);
		}
	}
	
	protected final void reset()
	{
		contact = null;
		fromSearch = false;
	}
}

/*
 * Holds one pending phone target for VoiceCommander and turns it into spoken feedback and a call.
 * setPhone records a contact phone row (ID, type, optional label) and setPhoneNumber records a raw
 * number; both move the commander to state 54. connect then announces the target through
 * voicePlayer, and call looks up the number in the contacts provider when needed and starts a call
 * intent. The fields keep their values across calls until reset clears them.
 */
package com.prilaren.voicecommander;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.prilaren.utility.ContactMgr;
import com.prilaren.utility.Logger;

final class CallDialer
{
	final VoiceCommander commander;
	
	private int phoneId;
	private int phoneType;
	private String phoneLabel;
	private String phoneNumber;
	
	CallDialer(VoiceCommander vc)
	{
		commander = vc;
		
		phoneId = 0;
		phoneType = 0;
		phoneLabel = null;
		phoneNumber = null;
	}
	
	protected final void setPhone(int pid, int ptype, String plabel, String pno)
	{
		if (pid <= 0)
		{
			Logger.error("Invalid phone ID (%d): with type \"%s\" (%d), number \"%s\"",
					pid, plabel, ptype, pno);
		}
		else
		{
			phoneId = pid;
			phoneType = ptype;
			// The label is kept only for types 8 and 16; for every other type it is stored as
			// null.
			phoneLabel = (ptype == 8 || ptype == 16)
					? plabel : null;
			phoneNumber = pno;
			
			commander.enterState(54);
		}
	}
	
	protected final void setPhoneNumber(String pno)
	{
		if (pno == null || pno.length() <= 0)
		{
			Logger.error("Phone number is %s",
					(pno == null) ? "null" : "empty");
		}
		else
		{
			// ID 0 marks a raw number with no contact row, so call dials it with a tel: URI
			// instead of the phone entry URI.
			phoneId = 0;
			phoneType = 0;
			phoneLabel = null;
			phoneNumber = pno;
			
			commander.enterState(54);
		}
	}
	
	protected final void reset()
	{
		phoneId = 0;
		phoneType = 0;
		phoneLabel = null;
		phoneNumber = null;
	}
	
	protected final void setPhoneType(int pType)
	{
		phoneType = pType;
	}
	
	protected final int getPhoneType()
	{
		return phoneType;
	}
	
	protected final void connect()
	{
		// Needs either a positive phone ID or a number; with neither, nothing is spoken.
		if (phoneId <= 0 && phoneNumber == null)
		{
			Logger.error("Without information for dialing");
		}
		else
		{
			commander.voicePlayer.clearQueue();
			// Type 0, which every raw number has, is announced as not found; other types go to
			// speakResult with the label.
			if (phoneType == 0)
			{
				commander.voicePlayer.speakNotFound();
			}
			else
			{
				commander.voicePlayer.speakResult(phoneType, phoneLabel);
			}
		}
	}
	
	protected final void call()
	{
		Logger.info("m_iId = %d, m_szNo = %s", phoneId, phoneNumber);

		if (phoneId <= 0 && phoneNumber == null)
		{
			Logger.error("Without information for dialing");
		}
		else
		{
			// The URI is built even for ID 0, but it is only queried or used as data when the
			// number is missing, which the guard above allows only for a positive ID.
			Uri phoneUri = ContentUris.withAppendedId(
					ContactMgr.getPhonesContentUri(), phoneId);
	        
			if (phoneNumber == null)
			{
				String[] columns = { ContactMgr.getPhonesFieldNumber() };
				Cursor cursor = null;
				try
				{
					// Reads the number column from the first row; an empty cursor makes getString
					// throw, which is logged and leaves the number null.
					cursor = commander.getContentResolver().query(phoneUri,
							columns, null, null, null);
					if (cursor != null)
					{
						cursor.moveToFirst();
						phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow(
							ContactMgr.getPhonesFieldNumber()));
					}
				}
				catch (Exception e)
				{
					Logger.info("Query phone failed: Uri = \"%s\", Col = \"%s\"",
						e, phoneUri, columns[0]);
				}
				finally
				{
					if (cursor != null) cursor.close();
				}
			}
			
			// When the swr30 add-on is active and a number is known, the add-on places the call
			// and no intent is started.
			if (!TextUtils.isEmpty(phoneNumber) && VoiceCommanderActivity.swr30Active && VoiceCommanderActivity.swr30Addon != null)
	        {
	        	VoiceCommanderActivity.swr30Addon.makeACallbyswr30("tel:" + phoneNumber);
	        }
			else
			{
			Intent intent;
			if (TextUtils.isEmpty(phoneNumber))
			{
				intent = new Intent(Intent.ACTION_CALL);
			}
			else
			{
				// Emergency numbers use the CALL_PRIVILEGED action; all other numbers use
				// ACTION_CALL.
				intent = new Intent(
						PhoneNumberUtils.isEmergencyNumber(phoneNumber)
						? "android.intent.action.CALL_PRIVILEGED" : Intent.ACTION_CALL);
			}

			// Numbers with '#', and a phone whose number could not be read, are dialed through the
			// phone entry URI
			if (phoneId > 0 && (phoneNumber == null || phoneNumber.contains("#")))
			{
				 intent.setData(phoneUri);
			}
			else
			{
				intent.setData(Uri.parse("tel:" + phoneNumber));
			}
			// The intent is started from the commander, which calls stopSelf elsewhere, so it
			// needs FLAG_ACTIVITY_NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			// The sender's next message goes out before the call activity is launched.
			commander.voiceCommandSender.sendNextMessage();
			try
			{
				Logger.debug("Dial URI intent data : %s", intent.getData());
				commander.startActivity(intent);
			}
			catch (SecurityException e)
			{
				if (phoneNumber == null)
				{
					Logger.error("Without phone number");
				}
				else
				{
					intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:" + phoneNumber));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try
					{
						commander.startActivity(intent);
					}
					catch (Exception e2)
					{
						Logger.error("Dial phone by number fail: %s",
								e2, intent.getData());
					}
				}
			}
			catch (Exception e)
			{
				Logger.info("Call phone by URI fail: %s", e, intent.getData());
				if (phoneNumber == null)
				{
					Logger.error("No phone number");
				}	
				else
				{
					intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse("tel:" + phoneNumber));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try
					{
						commander.startActivity(intent);
					}
					catch (Exception e2)
					{
						Logger.error("Call phone by number fail: %s",
								e2, intent.getData());
					}
				}
			}
			}
		}
	}
}

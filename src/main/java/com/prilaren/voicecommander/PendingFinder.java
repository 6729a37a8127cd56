/*
 * Queries the call log for one or two call types and turns the first row into a PhoneRecord. It
 * returns null when nothing matches or the query fails.
 */
package com.prilaren.voicecommander;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import com.prilaren.utility.Logger;

/**
 * Looks up the latest call of one direction in the call log, for redial and call back.
 */
final class PendingFinder
{
	private final Context context;

	PendingFinder(Context context)
	{
		this.context = context;
	}

	/**
	 * @return the latest incoming or missed call, or null when there is none.
	 */
	final PhoneRecord findLastIncoming()
	{
		return findLast(CallLog.Calls.INCOMING_TYPE, CallLog.Calls.MISSED_TYPE);
	}

	/**
	 * @return the latest outgoing call, or null when there is none.
	 */
	final PhoneRecord findLastOutgoing()
	{
		// Passing the same type twice makes the OR match outgoing calls only.
		return findLast(CallLog.Calls.OUTGOING_TYPE, CallLog.Calls.OUTGOING_TYPE);
	}

	/**
	 * The label is the cached contact name, null when the number is not a contact. Calls without
	 * a number (private or unknown callers) are skipped.
	 */
	private PhoneRecord findLast(int type1, int type2)
	{
		PhoneRecord record = null;
		Cursor cursor = null;
		try
		{
			// DEFAULT_SORT_ORDER sorts by date with the newest first, so the first row is the
			// latest call. The type values go in as selection arguments.
			cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
					new String[] { CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME },
					"(" + CallLog.Calls.TYPE + "=? OR " + CallLog.Calls.TYPE + "=?) AND "
							+ CallLog.Calls.NUMBER + "!=''",
					new String[] { String.valueOf(type1), String.valueOf(type2) },
					CallLog.Calls.DEFAULT_SORT_ORDER);
			if (cursor != null && cursor.moveToFirst())
			{
				record = new PhoneRecord();
				record.phoneNumber.setNumber(cursor.getString(0));
				record.label = cursor.getString(1);
			}
		}
		catch (Exception e)
		{
			// A failed query is logged and yields null, the same as an empty log. The finally
			// block closes the cursor in every case.
			Logger.error("Query call log failed", e);
		}
		finally
		{
			if (cursor != null) cursor.close();
		}
		return record;
	}
}

package com.prilaren.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Reads the unread messages of the SMS inbox, oldest first, and marks them read.
 */
public final class SmsManager
{
	private static final Uri SMS_URI = Uri.parse("content://sms");
	private static final Uri INBOX_URI = Uri.parse("content://sms/inbox");

	private static SmsManager instance = null;
	private final Context context;

	private SmsManager(Context context)
	{
		this.context = context.getApplicationContext();
	}

	public static synchronized SmsManager getInstance(Context context)
	{
		if (instance == null)
			instance = new SmsManager(context);
		return instance;
	}

	/**
	 * Returns null when the inbox cannot be read.
	 */
	public final SmsItem[] getMessages()
	{
		Cursor c = null;
		try
		{
			c = context.getContentResolver().query(INBOX_URI, new String[] { "_id", "address", "body" },
					"read = ?", new String[] { "0" }, "date ASC");
			if (c == null)
				return null;
			ArrayList items = new ArrayList();
			while (c.moveToNext())
			{
				String address = c.getString(1);
				items.add(new SmsItem(c.getLong(0), address,
						address != null ? SystemUtils.lookupContactName(context, address) : null, c.getString(2)));
			}
			return (SmsItem[]) items.toArray(new SmsItem[items.size()]);
		} catch (Exception e)
		{
			Logger.error("[getMessages] failed", e);
			return null;
		} finally
		{
			if (c != null)
				c.close();
		}
	}

	/**
	 * One message: the sender's number and contact name (null when not a contact) and the text.
	 */
	public static final class SmsItem implements Parcelable
	{
		public static final Parcelable.Creator CREATOR = new SmsItemCreator();

		private long id;
		private String senderNumber;
		private String senderName;
		private String body;

		SmsItem(long id, String senderNumber, String senderName, String body)
		{
			this.id = id;
			this.senderNumber = senderNumber;
			this.senderName = senderName;
			this.body = body;
		}

		/** Read order must match writeToParcel. */
		SmsItem(Parcel in)
		{
			id = in.readLong();
			senderNumber = in.readString();
			senderName = in.readString();
			body = in.readString();
		}

		public final String getSenderName()
		{
			return senderName;
		}

		public final String getSenderNumber()
		{
			return senderNumber;
		}

		public final String getBody()
		{
			return body;
		}

		/** Sets the message read in the SMS provider. Needs getInstance to have run. */
		public final void markRead()
		{
			try
			{
				ContentValues values = new ContentValues(1);
				values.put("read", 1);
				instance.context.getContentResolver().update(SMS_URI, values, "_id = ?", new String[] { String.valueOf(id) });
			} catch (Exception e)
			{
				Logger.error("[markRead] failed", e);
			}
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeLong(id);
			dest.writeString(senderNumber);
			dest.writeString(senderName);
			dest.writeString(body);
		}
	}
}

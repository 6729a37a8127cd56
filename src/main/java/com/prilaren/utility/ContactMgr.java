/*
 * Resolves contact provider URIs, column names and phone type constants so callers can build
 * queries without branching on the Android version. Each accessor picks the legacy Contacts
 * constant or the ContactsContractMgr equivalent from SystemUtils.getSdkLevel. hasPhoneNumber
 * shows the intended use: it combines the phones URI, the ID column and the contact-id column from
 * the same branch into one query.
 */
package com.prilaren.utility;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Contacts;

//! Contact manager
public class ContactMgr
{
	/**
	 * Every accessor uses the same check. Below level 200 the legacy Contacts provider is used,
	 * otherwise ContactsContractMgr. Keep them consistent, because a field name from one provider used
	 * with the other's URI queries the wrong columns.
	 */
	public static final Uri getPeopleContentUri()
	{
		if (SystemUtils.getSdkLevel() < 200)
			return Contacts.People.CONTENT_URI;
		else
			return ContactsContractMgr.getPeopleContentUri();
	}
	
	public static final String getPeopleFieldID()
	{
		if (SystemUtils.getSdkLevel() < 200)
			return Contacts.People._ID;
		else
			return ContactsContractMgr.getPeopleFieldID();
	}
	
	public static final String getPeopleFieldDisplayName()
	{
		if (SystemUtils.getSdkLevel() < 200)
			return Contacts.People.DISPLAY_NAME;
		else
			return ContactsContractMgr.getPeopleFieldDisplayName();
	}
	
	public static final Uri getPhonesContentUri()
	{
		if (SystemUtils.getSdkLevel() < 200)
			return Contacts.Phones.CONTENT_URI;
		else
			return ContactsContractMgr.getPhonesContentUri();
	}
	
	public static final String getPhonesFieldID()
	{
		if (SystemUtils.getSdkLevel() < 200)
			return Contacts.Phones._ID;
		else
			return ContactsContractMgr.getPhonesFieldID();
	}
	
	public static final String getPhonesFieldType()
	{
		if (SystemUtils.getSdkLevel() < 200)
			return Contacts.Phones.TYPE;
		else
			return ContactsContractMgr.getPhonesFieldType();
	}
	
	public static final String getPhonesFieldLabel()
	{
		if (SystemUtils.getSdkLevel() < 200)
			return Contacts.Phones.LABEL;
		else
			return ContactsContractMgr.getPhonesFieldLabel();
	}
	
	public static final String getPhonesFieldNumber()
	{
		if (SystemUtils.getSdkLevel() < 200)
			return Contacts.Phones.NUMBER;
		else
			return ContactsContractMgr.getPhonesFieldNumber();
	}
	
	/**
	 * Column holding the owning contact's id, which hasPhoneNumber matches against iID.
	 */
	public static final String getPhonesFieldContactID()
	{
		if (SystemUtils.getSdkLevel() < 200)
			return Contacts.Phones.PERSON_ID;
		else
			return ContactsContractMgr.getPhonesFieldContactID();
	}
	
	public static final String getPhonesFieldIsPrimary()
	{
		if (SystemUtils.getSdkLevel() < 200)
			return Contacts.Phones.ISPRIMARY;
		else
			return ContactsContractMgr.getPhonesFieldIsPrimary();
	}
	
	/**
	 * Type constants are for comparison with values read from the getPhonesFieldType column of the
	 * same provider.
	 */
	public static final int getPhoneTypeHome()
	{
		if (SystemUtils.getSdkLevel() < 200)
			return Contacts.People.Phones.TYPE_HOME;
		else
			return ContactsContractMgr.getPhoneTypeHome();
	}
	
	public static final int getPhoneTypeWork()
	{
		if (SystemUtils.getSdkLevel() < 200)
			return Contacts.People.Phones.TYPE_WORK;
		else
			return ContactsContractMgr.getPhoneTypeWork();
	}
	
	public static final int getPhoneTypeMobile()
	{
		if (SystemUtils.getSdkLevel() < 200)
			return Contacts.People.Phones.TYPE_MOBILE;
		else
			return ContactsContractMgr.getPhoneTypeMobile();
	}
	
	public static final int getPhoneTypeOther()
	{
		if (SystemUtils.getSdkLevel() < 200)
			return  Contacts.People.Phones.TYPE_OTHER;
		else
			return ContactsContractMgr.getPhoneTypeOther();
	}
	
	public static final int getPhoneTypeCustom()
	{
		if (SystemUtils.getSdkLevel() < 200)
			return Contacts.People.Phones.TYPE_CUSTOM;
		else
			return ContactsContractMgr.getPhoneTypeCustom();
	}
	
	/**
	 * Passes the placeholder resource id and decode options unchanged to the chosen provider's
	 * loader.
	 */
	public static Bitmap loadContactPhoto(Context context, Uri uri, int placeholderImageResourceId, BitmapFactory.Options options)
	{
		if (SystemUtils.getSdkLevel() < 200)
			return Contacts.People.loadContactPhoto(context, uri, placeholderImageResourceId, options);
		else
			return ContactsContractMgr.loadContactPhoto(context, uri, placeholderImageResourceId, options);
	}
	
	// Checks whether the contact has at least one phone number
	public static boolean hasPhoneNumber(Context context, int iID)
	{
		// Stays false on a null cursor or on any exception. The exception is logged and swallowed,
		// so the caller cannot tell a failed query from a contact without numbers.
		boolean bHasPhoneNum = false;
		Cursor cursor = null;
		try
		{
			// Projects only the ID column because only the row count is used. The id goes in as a
			// selection argument bound to the "=?" placeholder.
			cursor = context.getContentResolver().query(ContactMgr.getPhonesContentUri(),
				new String[] { getPhonesFieldID() },
				getPhonesFieldContactID() + "=?",
				new String[] { String.valueOf(iID) }, null);
			if (cursor != null)
				bHasPhoneNum = cursor.getCount() > 0 ? true : false;
		}
		catch (Exception e)
		{
			Logger.log("Query phone information fail : " + e.toString());
		}
		finally
		{
			// Closing in finally releases the cursor on both the normal path and the exception
			// path.
			if (cursor != null)
				cursor.close();
		}
		
		return bHasPhoneNum;
	}
}

package com.prilaren.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.IOException;
import java.io.InputStream;

//! Contact manager for Android SDK 2.0 or later
public class ContactsContractMgr
{
	public static final Uri getPeopleContentUri()
	{
		return ContactsContract.Contacts.CONTENT_URI;
	}
	
	public static final String getPeopleFieldID()
	{
		return ContactsContract.Contacts._ID;
	}
	
	public static final String getPeopleFieldDisplayName()
	{
		return ContactsContract.Contacts.DISPLAY_NAME;
	}
	
	/**
	 * Has no legacy counterpart in ContactMgr, so hasPhoneNumber counts phone rows instead of
	 * reading this column.
	 */
	public static final String getPeopleFieldHasPhoneNumber()
	{
		return ContactsContract.Contacts.HAS_PHONE_NUMBER;
	}
	
	public static final Uri getPhonesContentUri()
	{
		return ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
	}
	
	public static final String getPhonesFieldID()
	{
		return ContactsContract.CommonDataKinds.Phone._ID;
	}
	
	public static final String getPhonesFieldType()
	{
		return ContactsContract.CommonDataKinds.Phone.TYPE;
	}
	
	public static final String getPhonesFieldLabel()
	{
		return ContactsContract.CommonDataKinds.Phone.LABEL;
	}
	
	public static final String getPhonesFieldNumber()
	{
		return ContactsContract.CommonDataKinds.Phone.NUMBER;
	}
	
	/**
	 * Used as the selection column in ContactMgr.hasPhoneNumber, where it pairs with the legacy
	 * PERSON_ID.
	 */
	public static final String getPhonesFieldContactID()
	{
		return ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
	}
	
	public static final String getPhonesFieldIsPrimary()
	{
		return ContactsContract.CommonDataKinds.Phone.IS_PRIMARY;
	}
	
	public static final int getPhoneTypeHome()
	{
		return ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
	}
	
	public static final int getPhoneTypeWork()
	{
		return ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
	}
	
	public static final int getPhoneTypeMobile()
	{
		return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
	}
	
	public static final int getPhoneTypeOther()
	{
		return ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
	}
	
	public static final int getPhoneTypeCustom()
	{
		return ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
	}
	
	/**
	 * options applies only to the contact's own photo. The placeholder is decoded with default
	 * options. decodeStream can still return null when the data cannot be decoded.
	 */
	public static Bitmap loadContactPhoto(Context context, Uri uri, int placeholderImageResourceId, BitmapFactory.Options options)
	{
		ContentResolver cr = context.getContentResolver();
		InputStream photo = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
		if (photo != null)
		{
			try
			{
				return BitmapFactory.decodeStream(photo, null, options);
			} finally
			{
				try
				{
					photo.close();
				} catch (IOException e)
				{
				}
			}
		}
		else
			return BitmapFactory.decodeResource(context.getResources(), placeholderImageResourceId);
	}
}

/*
 * Rebuilds SmsManager.SmsItem objects from a Parcel through that class's Parcel constructor, and
 * makes typed arrays of them for the Parcelable framework.
 */
package com.prilaren.utility;

import android.os.Parcel;
import android.os.Parcelable;

final class SmsItemCreator implements Parcelable.Creator
{
	SmsItemCreator()
	{
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable.Creator#createFromParcel(android.os.Parcel)
	 */
	@Override
	public Object createFromParcel(Parcel in)
	{
		return new SmsManager.SmsItem(in);
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable.Creator#newArray(int)
	 */
	@Override
	public Object[] newArray(int size)
	{
		return new SmsManager.SmsItem[size];
	}
}

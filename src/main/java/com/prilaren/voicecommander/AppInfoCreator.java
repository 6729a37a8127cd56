/*
 * Parcelable creator that rebuilds VoiceCommander.ParcelAppInfo objects from a Parcel and
 * allocates arrays of them.
 */
package com.prilaren.voicecommander;

import android.os.Parcel;
import android.os.Parcelable;

final class AppInfoCreator implements Parcelable.Creator
{
	@Override
	public final Object createFromParcel(Parcel in)
	{
		return new VoiceCommander.ParcelAppInfo(in);
	}
	
	@Override
	public final Object[] newArray(int size)
	{
		// A negative size returns null instead of throwing.
		return (size >= 0) ? new VoiceCommander.ParcelAppInfo[size] : null;
	}
}

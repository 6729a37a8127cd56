package com.prilaren.cvc.ui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creates VCContact objects from Parcels.
 */
final class VCContactCreator implements Parcelable.Creator {

    /**
     * Restores a VCContact from the given Parcel.
     */
    @Override
    public final Object createFromParcel(Parcel in) {
    	
        return new VCContact(in);
    }

    /*
     * (non-Javadoc)
     * @see android.os.Parcelable.Creator#newArray(int)
     */
    @Override
    public final Object[] newArray(int size) {
        // Slots start out null and are filled later by the caller.
        return new VCContact[size];
    }

}

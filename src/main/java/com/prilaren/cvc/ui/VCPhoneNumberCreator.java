package com.prilaren.cvc.ui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creates VCPhoneNumber objects from Parcels.
 */
final class VCPhoneNumberCreator implements Parcelable.Creator {

    /**
     * Restores a VCPhoneNumber from the given Parcel.
     */
    @Override
    public final Object createFromParcel(Parcel in) {
        return new VCPhoneNumber(in);
    }

    /*
     * (non-Javadoc)
     * @see android.os.Parcelable.Creator#newArray(int)
     */
    @Override
    public final Object[] newArray(int size) {
        // Slots start out null and are filled later by the caller.
        return new VCPhoneNumber[size];
    }

}

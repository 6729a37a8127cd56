/*
 * A phone number with a type, number text, label, primary flag and inherited value, carried in a
 * Parcel as an int array then a string array. equals holds when the base equality does or when
 * value, type and label all match.
 */
package com.prilaren.cvc.ui;

import android.os.Parcel;
import android.os.Parcelable;

public class VCPhoneNumber extends ValueHolder implements Parcelable {
    
    public static final Parcelable.Creator CREATOR = new VCPhoneNumberCreator();
    
    private int                           type      = 0;
    private String                        number    = "";
    private String                        label     = "";
    /**
     * primary is neither parceled nor compared, so a parceled copy has it false.
     */
    private boolean                       primary;
    
    /**
     * Read in write order: ints [type, value], then strings [number, label].
     */
    VCPhoneNumber(Parcel in) {
        int[] array = in.createIntArray();
        type = array[0];
        super.setValue(array[1]);
        String[] strings = in.createStringArray();
        number = strings[0];
        label  = strings[1];
    }
    
    public VCPhoneNumber() {
        ;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    public final String getNumber() {
        return number;
    }
    
    public final int getType() {
        return type;
    }
    
    public final String getLabel() {
        // A null label reads as "" here, but equals and the parcel still see null.
        return label != null ? label : "";
    }
    
    public final boolean isPrimary() {
        return primary;
    }
    
    public final void setNumber(String number) {
        this.number = number;
    }
    
    public final void setPrimary(boolean primary) {
        this.primary = primary;
    }
    
    public final void setType(int type) {
        this.type = type;
    }
    
    public final void setLabel(String label) {
        this.label = label;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int[] array = new int[2];
        array[0] = type;
        array[1] = super.getValue();
        dest.writeIntArray(array);
        String[] strings = new String[2];
        strings[0] = number;
        strings[1] = label;
        dest.writeStringArray(strings);
    }
    
    @Override
    public boolean equals(Object obj) {
        // Base-class equality returns true at once; otherwise the fields below decide.
        if (!super.equals(obj)) {
            if (obj != null && obj instanceof VCPhoneNumber) {
                VCPhoneNumber another = (VCPhoneNumber) obj;
                // All must match: same value, same type, and equal (or both null) labels. The
                // number text itself is not compared.
                if (value == another.value && type == another.type && (label != null && label.equals(another.label) || label == null && another.label == null)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
}

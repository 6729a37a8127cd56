/*
 * A contact with an id, a type, a name and a list of phone numbers, carried in a Parcel. Numbers
 * are added without duplicates as VCPhoneNumber.equals judges them. Asking for the primary number
 * first sorts the stored list with PhoneNumberComparator and returns its head, so index order can
 * change after that call.
 */
package com.prilaren.cvc.ui;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;

public class VCContact extends ValueHolder implements Parcelable {
    
    public static final Parcelable.Creator CREATOR = new VCContactCreator();
    
    private int                           contactId   = 0;
    private int                           contactType = 0;
    private String                        name        = "";
    private ArrayList                     phoneNumbers = new ArrayList();
    
    /**
     * Reads in the order writeToParcel writes: type, name, then the typed list. contactId is not
     * parceled, so a copy has id 0.
     */
    VCContact(Parcel in) {
        contactType = in.readInt();
        name        = in.readString();
        phoneNumbers = in.createTypedArrayList(VCPhoneNumber.CREATOR);
    }
    
    public VCContact() {
        ;
    }
    
    public final void addPhoneNumber(VCPhoneNumber number) {
        // contains relies on VCPhoneNumber.equals, which matches on value, type and label. A
        // number sharing all of those with a stored one is not added.
        if (!phoneNumbers.contains(number)) {
            phoneNumbers.add(number);
        }
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    public final int getContactId() {
        return contactId;
    }
    
    public final String getName() {
        return name;
    }
    
    /**
     * Out-of-range indexes, negatives included, return null rather than throwing.
     */
    public final VCPhoneNumber getPhoneNumber(int index) {
        VCPhoneNumber number = null;
        if (index >= 0 && index < phoneNumbers.size()) {
            number = (VCPhoneNumber)phoneNumbers.get(index);
        }
        return number;
    }
    
    public final int getPhoneNumberCount() {
        return phoneNumbers.size();
    }
    
    /**
     * Sorting reorders the stored list, so indexes taken earlier for getPhoneNumber may point at
     * other numbers afterward.
     */
    public final VCPhoneNumber getPrimaryPhoneNumber() {
        VCPhoneNumber number = null;
        if (phoneNumbers.size() != 0) {
            sortPhoneNumbers();
            if (phoneNumbers.size() != 0) {
                number = (VCPhoneNumber)phoneNumbers.get(0);
            }
        }
        return number;
    }
    
    public final int getContactType() {
        return contactType;
    }
    
    public final void setContactId(int id) {
        contactId = id;
    }
    
    public final void setName(String name) {
        this.name = name;
    }
    
    public final void setContactType(int type) {
        contactType = type;
    }
    
    /**
     * Sorts a copy, then rebuilds the list keeping only the first of equal numbers, so a list with
     * equal entries shrinks. The comparator receives this contact.
     */
    public final void sortPhoneNumbers() {
        VCPhoneNumber[] numbers = (VCPhoneNumber[])phoneNumbers.toArray(new VCPhoneNumber[phoneNumbers.size()]);
        Arrays.sort(numbers, new PhoneNumberComparator(this));
        phoneNumbers.clear();
        for (int i = 0; i < numbers.length; i++) {
            if (!phoneNumbers.contains(numbers[i])) {
                phoneNumbers.add(numbers[i]);
            }
        }
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor.
        dest.writeInt(contactType);
        dest.writeString(name);
        dest.writeTypedList(phoneNumbers);
    }
}

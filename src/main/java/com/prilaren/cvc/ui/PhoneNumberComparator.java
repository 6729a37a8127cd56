package com.prilaren.cvc.ui;

import java.util.Comparator;

/**
 * Sorts VCPhoneNumber objects: numbers with a type come before numbers
 * without one, primary numbers come first, the rest is ordered by type.
 */
final class PhoneNumberComparator implements Comparator {

    /**
     * The VCContact this comparator belongs to.
     */
    final VCContact contact;

    /**
     * Constructs a comparator for arrays or lists of VCPhoneNumber.
     *
     * @param contact The VCContact to use while sorting.
     */
    PhoneNumberComparator(VCContact contact) {
        this.contact = contact;
    }

    /**
     * Compares the two phone numbers specified. If the first phonenumber
     * precedes the second, then return is a negative integer. If they are
     * equal, then the return value is zero. If the second phonenumber precedes
     * the first, then the return value is a positive integer.
     *
     * @see Comparator#compare(Object, Object)
     */
    @Override
    public final int compare(Object first, Object second) {
        int compareResult = 1;
        VCPhoneNumber phoneFirst = (VCPhoneNumber) first;
        VCPhoneNumber phoneSecond = (VCPhoneNumber) second;

        // Type 0 means no type and always sorts last, even when that number is primary.
        if (phoneFirst.getType() == 0 && phoneSecond.getType() != 0) {
            compareResult = 1;
        } else if (phoneFirst.getType() != 0 && phoneSecond.getType() == 0) {
            compareResult = -1;
        } else if (phoneFirst.isPrimary() && !phoneSecond.isPrimary()) {
            compareResult = -1;
        } else if (phoneSecond.isPrimary() && !phoneFirst.isPrimary()) {
            compareResult = 1;
        } else {
            // With neither or both numbers primary, the lower type value comes first, and equal
            // types compare as 0.
            if (phoneFirst.getType() < phoneSecond.getType()) {
                compareResult = -1;
            } else if (phoneFirst.getType() > phoneSecond.getType()) {
                compareResult = 1;
            } else {
                compareResult = 0;
            }
        }

        return compareResult;
    }
}

// Stand-in for the Google Play licensing library (LVL): the policy type and the reason code the
// stand-in checker reports.
package com.google.android.vending.licensing;

public interface Policy {
    int NOT_LICENSED = 0x0231;
}

// Stand-in for the Google Play licensing library (LVL), which no registry serves: only the members
// the app calls. It never asks the licensing service; every check is answered "not licensed".
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    /**
     * Ignores its arguments, whereas LVL's constructor decodes the key and throws on a bad one.
     */
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    /** Always refuses: the callback's not-licensed method gets Policy.NOT_LICENSED. */
    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        callback.b(Policy.NOT_LICENSED);
    }

    public synchronized void onDestroy() {
    }
}

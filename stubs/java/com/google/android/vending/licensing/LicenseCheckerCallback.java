// Stand-in for the Google Play licensing library (LVL): the callback with the obfuscated method
// names the app implements.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    /** allow */
    void a();

    /** dontAllow(reason) */
    void b(int reason);

    /** applicationError(errorCode) */
    void a(int errorCode);
}

// Stand-in for the Google Play licensing library (LVL): only the constructor the app calls.
package com.google.android.vending.licensing;

public class AESObfuscator {
    /**
     * Ignores its arguments, whereas LVL's constructor derives an AES key from them.
     */
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}

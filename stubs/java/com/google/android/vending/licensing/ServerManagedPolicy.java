// Stand-in for the Google Play licensing library (LVL): only the constructor the app calls.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    /**
     * Empty body, unlike LVL's policy, which loads its saved licence state from preferences.
     */
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}

/*
 * Market entry whose availability depends on an installed package rather than a URI. isAvailable
 * asks the adapter activity's PackageManager for the package and returns true only if it is found.
 */
package com.prilaren.voicecommander;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

final class HamiAppsMarket extends MarketItem {
    final MarketAdapter owner;

    HamiAppsMarket(MarketAdapter marketadapter, String title, String url,
            String provider) {
        super(title, url, provider);
        owner = marketadapter;
    }

    protected final boolean isAvailable() {
        PackageManager pm = owner.activity.getPackageManager();
        PackageInfo pkg = null;
        try {
            pkg = pm.getPackageInfo("net.emome.hamiapps.am", 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return pkg != null;
    }
}

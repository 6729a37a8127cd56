/*
 * Describes one market entry by name, provider and parsed URI, and opens it with a view intent.
 * Items sort by name ignoring case, with null names first. toString falls back from name to
 * provider to URI path to hash code, and an item counts as available only if it has a URI.
 */
package com.prilaren.voicecommander;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

class MarketItem implements Comparable {
    private String name = null; // Application Name
    private String provider = null; // Provider Name
    private Uri uri = null; // URI

    @Override
    public int compareTo(Object another) {
        int result = 1; // Assumption: This item is greater.

        if (another != null) {
            // An argument that is not a MarketItem throws ClassCastException here.
            final MarketItem other = MarketItem.class.cast(another);
            if (name == null) { // This item does not have its name.
                // Example: two null names give 0, and a null name against "a" gives -1; a named
                // item against an unnamed one keeps the initial 1.
                result = other.name == null ? 0 : -1;
            } else if (other.name != null) {
                result = name.compareToIgnoreCase(other.name);
            }
        }

        return result;
    }

    protected MarketItem(String item, String url, String provider) {
        name = item;
        this.provider = provider;
        uri = url == null ? null : Uri.parse(url);
    }

    @Override
    public String toString() {
        return (name != null) ? name : ((provider != null) ? provider
                : ((uri != null) ? uri.getPath() : String.valueOf(hashCode())));
    }

    protected final String getProvider() {
        return provider;
    }

    protected boolean isAvailable() {
        return uri != null;
    }

    protected final void launch(Context context) {
        if (context != null) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
            // A calling Activity is finished after the intent starts, so the user does not return
            // to it.
            if (context instanceof Activity) {
                Activity.class.cast(context).finish();
            }
        }
    }
}

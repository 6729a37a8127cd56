/*
 * Supplies the app market entries for a dialog and handles taps on them. Entries exist only for
 * language code 1028; they are built from looked-up prompt strings and sorted by name, and for any
 * other language the adapter is empty. Each row is a MarketItemView, enabled only when its item
 * reports itself available. Tapping a position launches that item, or shows a failure toast if no
 * activity can handle it. isSupportedLanguage lets callers check beforehand whether the adapter
 * would have entries.
 */
package com.prilaren.voicecommander;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.prilaren.engine.VCUtil;

import java.util.Arrays;

final class MarketAdapter extends BaseAdapter implements DialogInterface.OnClickListener {
    /**
     * Each code in this array needs a matching case in the constructor, or the adapter will be
     * empty for that language.
     */
    private static final int[] supportedLanguages = { 1028 }; // sorted

    VoiceCommanderActivity activity = null;
    private MarketItem[] items = null;

    protected MarketAdapter(VoiceCommanderActivity oActivity) {
        final int lang = VCUtil.getSpecifiedLanguage();
        activity = oActivity;

        switch (lang) {
            case 1028:
                items = new MarketItem[] {
                        new HamiAppsMarket(this,
                                activity.stringLookup.lookupPrompt("VCStaticPrompt", "IDS_MARKET_TWN_CHT"),
                                activity.stringLookup.lookupPrompt("VCStaticPrompt", "IDS_MARKET_URL_TWN_CHT"),
                                activity.stringLookup.lookupPrompt("VCStaticPrompt", "IDS_MARKET_PROV_TWN_CHT")),
                        new MarketItem(activity.stringLookup.lookupPrompt("VCStaticPrompt", "IDS_MARKET_TWN_TWN"),
                                activity.stringLookup.lookupPrompt("VCStaticPrompt", "IDS_MARKET_URL_TWN_TWN"),
                                activity.stringLookup.lookupPrompt("VCStaticPrompt", "IDS_MARKET_PROV_TWN_TWN")),
                        new MarketItem(activity.stringLookup.lookupPrompt("VCStaticPrompt", "IDS_MARKET_TWN_FET"),
                                activity.stringLookup.lookupPrompt("VCStaticPrompt", "IDS_MARKET_URL_TWN_FET"),
                                activity.stringLookup.lookupPrompt("VCStaticPrompt", "IDS_MARKET_PROV_TWN_FET")),
                        new MarketItem(
                                activity.stringLookup.lookupPrompt("VCStaticPrompt", "IDS_MARKET_GOOGLE"),
                                activity.stringLookup.lookupPrompt("VCStaticPrompt", "IDS_MARKET_URL_GOOGLE"),
                                activity.stringLookup.lookupPrompt("VCStaticPrompt", "IDS_MARKET_PROV_GOOGLE"))
                };
                break;

            default:
                items = null;
                break;
        }
        if (items != null) {
            // Sorting uses MarketItem.compareTo, which orders by name ignoring case with unnamed
            // items first, so the displayed order need not follow the array order above.
            Arrays.sort(items);
        }
    }

    @Override
    public final int getCount() {
        // Returns 0 for unsupported languages, so the list shows no rows.
        return (items == null) ? 0 : items.length;
    }

    @Override
    public final Object getItem(int position) {
        // Out-of-range positions, including negative ones, yield null instead of throwing.
        return (items == null || position < 0 || position >= items.length) ? null
                : items[position];
    }

    @Override
    public final long getItemId(int position) {
        final Object item = getItem(position);
        // Ids come from the item's hashCode, so they are not guaranteed unique; a position with no
        // item gives id 0.
        return (item == null) ? 0 : item.hashCode();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        final Object item = getItem(position);
        final MarketItemView marketItemView;
        // A recycled view is reused only if it is a MarketItemView; anything else is replaced with
        // a new one.
        if (convertView != null && convertView instanceof MarketItemView) {
            marketItemView = MarketItemView.class.cast(convertView);
        } else {
            marketItemView = new MarketItemView(activity);
        }
        marketItemView.setItem(item instanceof MarketItem ? MarketItem.class
                .cast(item)
                : null);
        // Disabling the row here greys out its text; isEnabled below separately keeps unavailable
        // rows from being clicked.
        marketItemView.setEnabled(item != null && item instanceof MarketItem
                && MarketItem.class.cast(item).isAvailable());
        return marketItemView;
    }

    @Override
    public final boolean isEnabled(int position) {
        final Object item = getItem(position);
        return item != null && item instanceof MarketItem
                && MarketItem.class.cast(item).isAvailable();
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is treated as a list position, the same index the dialog's list used to build the
        // rows.
        final Object item = getItem(which);
        if (item != null && item instanceof MarketItem) {
            try {
                // launch also finishes the activity, so on success the user leaves this screen.
                MarketItem.class.cast(item).launch(activity);
            } catch (ActivityNotFoundException exception) {
                Toast.makeText(activity,
                        activity.stringLookup.lookupPrompt("VCStaticPrompt", "IDS_MARKET_FAILED"),
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    public static boolean isSupportedLanguage() {
        final int lang = VCUtil.getSpecifiedLanguage();
        // A non-negative result means the code is in the array; the array must stay sorted for
        // this search to work.
        return Arrays.binarySearch(supportedLanguages, lang) >= 0;
    }
}

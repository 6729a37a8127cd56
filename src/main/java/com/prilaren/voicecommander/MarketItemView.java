/*
 * Draws one market row as a vertical pair of single-line texts. A large title takes the spare
 * height, and a small right-aligned provider line is hidden when there is no provider. The first
 * instance computes the unknown label and the padding, and all later instances share them through
 * static fields.
 */
package com.prilaren.voicecommander;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

class MarketItemView extends LinearLayout {
    private static String unknownLabel = null; // Unknown label (lazy loader)
    private static int paddingX = -1; // X padding (lazy loader)
    private static int paddingY = -1; // Y padding (lazy loader)
    private TextView titleView = null; // Title view (child view)
    private TextView subtitleView = null; // Sub title view (child view)

    public MarketItemView(Context context) {
        super(context);

        if (unknownLabel == null) {
            unknownLabel = context.getString(android.R.string.unknownName);
        }
        // -1 marks a value not yet computed. Example: at a scaled density of 2, 5 sp becomes 10 px
        // here and 2 sp below becomes 4 px; the system display metrics are used, not the
        // context's.
        if (paddingX < 0) {
            paddingX = Math.round(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, 5f, Resources.getSystem()
                            .getDisplayMetrics()));
        }
        if (paddingY < 0) {
            paddingY = Math.round(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, 2f, Resources.getSystem()
                            .getDisplayMetrics()));
        }

        // Use vertical LinearLayout
        setOrientation(VERTICAL);
        setPadding(paddingX, paddingY, paddingX, paddingY);

        titleView = new TextView(context);
        titleView.setTextAppearance(context,
                android.R.style.TextAppearance_Large_Inverse);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

        subtitleView = new TextView(context);
        subtitleView.setTextAppearance(context,
                android.R.style.TextAppearance_Small_Inverse);
        subtitleView.setSingleLine();
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        subtitleView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        // Append the views
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 1f));
        addView(subtitleView, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The children are enabled or disabled too, so their text colors reflect the row state set
        // by MarketAdapter.
        titleView.setEnabled(enabled);
        subtitleView.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    public final void setItem(MarketItem item) {
        final String subtitle = item != null ? item.getProvider() : null;
        // A null item shows the system unknown-name label and no subtitle.
        titleView.setText(item != null ? item.toString() : unknownLabel);
        subtitleView.setVisibility(subtitle != null ? VISIBLE : GONE);
        // The text is cleared rather than left stale when a recycled view gets an item without a
        // provider.
        subtitleView.setText(subtitle == null ? "" : subtitle);
    }
}

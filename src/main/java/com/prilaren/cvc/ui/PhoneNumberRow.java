/*
 * A padded row holding one white 20sp text view that fills it and shows a single numbered line.
 */
package com.prilaren.cvc.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class PhoneNumberRow extends LinearLayout {
    private TextView label = null;
    
    public PhoneNumberRow(Context cx) {
        super(cx);
        setOrientation(VERTICAL);
        setPadding(0, 10, 10, 10);
        label = new TextView(cx);
        label.setPadding(10, 0, 0, 0);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER_VERTICAL);
        addView(label, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    }
    
    /**
     * Example: text "home" with number 2 shows "3. home"; number is a zero-based position.
     */
    public final void bindText(String text, int number) {
        label.setText(String.format("%d. %s", number + 1, text));
    }
}

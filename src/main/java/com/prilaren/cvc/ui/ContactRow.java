/*
 * Displays one contact: an inflated layout supplies image and name views, and a text view added in
 * code to its root shows the primary number's label and number.
 */
package com.prilaren.cvc.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilaren.voicecommander.RUS.R;
import com.prilaren.utility.Logger;

final class ContactRow extends LinearLayout {
    
    private Context context = null;
    TextView detailView = null;
    
    public ContactRow(Context context) {
        super(context);
        setOrientation(VERTICAL);
        this.context = context;
        // Inflating with this as root attaches the layout's views to the row, so findViewById here
        // and in bindContact finds them.
        LayoutInflater.from(this.context).inflate(R.layout.find_contact_row, this);
        LinearLayout layout = (LinearLayout) findViewById(R.id.CONTACT_ROOT);
        detailView = new TextView(this.context);
        detailView.setPadding(0, 0, 0, 0);
        detailView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        detailView.setTextColor(Color.rgb(219, 219, 219));
        // The detail view is created once per row and reused on every bind.
        layout.addView(this.detailView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public final void bindContact(VCContact contact) {
        try {
            ((ImageView)findViewById(R.id.CONTACT_IMAGE)).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.CONTACT_NAME)).setText(contact.getName());
            // This call sorts the contact's numbers as a side effect; null means none, and the
            // text is cleared so a recycled row shows no earlier number.
            VCPhoneNumber number = contact.getPrimaryPhoneNumber();
            if (number != null) {
                detailView.setText(String.format("%s  %s", number.getLabel(), number.getNumber()));
            } else {
                detailView.setText("");
            }
        } catch (NullPointerException e) {
            Logger.error("", e);
        }
    }
}

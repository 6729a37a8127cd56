/*
 * Vertical two-line list row: the top line shows a 1-based index and the contact's name, and the
 * lower, right-aligned line lists the contact's phone number labels. The child text views are
 * built once in the constructor and refilled on each bind, so one instance can be rebound to other
 * contacts.
 */
package com.prilaren.cvc.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ContactView extends LinearLayout {

	private Context context = null;
	private TextView nameView = null;
	private TextView detailView = null;
	
	public final void bind(VCContact contact, int index) {
		// index is 0-based and the shown number is index + 1, so index 0 gives "1. name".
		nameView.setText(String.format("%d. %s", index + 1, contact.getName()));
		if (contact.getPhoneNumberCount() != 0) {
			StringBuffer phoneTextBuf = new StringBuffer();
			// Only the first number of each type is listed
			int[] numberTypeCount = { 0, 0, 0, 0 };

			// Sorting reorders the contact's own numbers, and the first number of each type after
			// the sort is the one listed.
			contact.sortPhoneNumbers();
			for (int i = 0; i < contact.getPhoneNumberCount(); i++) {
				VCPhoneNumber num = contact.getPhoneNumber(i);
				boolean skip = false;
				// The pre-increment counts this number before the test, so the first number of
				// type 1, 2, 4 or 8 passes and later ones are skipped; other types always pass.
				// For types 1, 1, 2 labelled A, B, C the detail line reads "A. C".
				switch (num.getType()) {
				case 1:
					if (++numberTypeCount[0] > 1)
						skip = true;
					break;
				case 2:
					if (++numberTypeCount[1] > 1)
						skip = true;
					break;
				case 4:
					if (++numberTypeCount[2] > 1)
						skip = true;
					break;
				case 8:
					if (++numberTypeCount[3] > 1)
						skip = true;
					break;
				default:
					break;
				}
				if (skip)
					continue;
				
				if (i == 0)
					phoneTextBuf.append(num.getLabel());
				else
					phoneTextBuf.append(String.format(". %s", num.getLabel()));
			}
			// A contact with numbers always shows at least the first label, since index 0 is never
			// skipped.
			detailView.setText(phoneTextBuf.toString());
		}
		else detailView.setText("");
	}
	
	public ContactView(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		setPadding(0, 10, 10, 10);
		
		this.context = context;
		
		this.nameView = new TextView(this.context);
		this.nameView.setPadding(10, 0, 0, 0);
		this.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		this.nameView.setTextColor(Color.WHITE);
		this.nameView.setGravity(Gravity.CENTER_VERTICAL);
		
		addView(this.nameView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		this.detailView = new TextView(this.context);
		this.detailView.setPadding(0, 0, 0, 0);
		this.detailView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		this.detailView.setTextColor(Color.rgb(219, 219, 219));
		this.detailView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		
		addView(this.detailView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}
}

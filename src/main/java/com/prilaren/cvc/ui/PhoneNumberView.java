/*
 * Two-line row that shows a phone number's label above the number itself. It keeps the number's
 * id, digits and type from the last bind so callers can read them back from the view. Before any
 * bind the getters return -1, an empty string and 0.
 */
package com.prilaren.cvc.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class PhoneNumberView extends LinearLayout {
	private int numberId = -1;
	private TextView titleView = null;
	private TextView detailView = null;
	
	private String digits = "";
	private int type = 0;
	
	public final void bind(VCPhoneNumber phoneNumber) {
		numberId = phoneNumber.getValue();
		// Stored as returned, so getDigits gives null after binding a number with no digits, even
		// though the detail line then shows an empty string.
		digits = phoneNumber.getNumber();
		type = phoneNumber.getType();
		
		// Formatting with %s turns a null label into the text "null".
		titleView.setText(String.format("%s", phoneNumber.getLabel()));
		if (phoneNumber.getNumber() != null)
			detailView.setText(phoneNumber.getNumber());
		else
			detailView.setText("");
	}
	
	public final String getDigits() {
		return digits;
	}
	
	public final int getNumberId() {
		return numberId;
	}
	
	public final int getType() {
		return type;
	}

	public PhoneNumberView(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		setPadding(0, 10, 10, 10);
		
		this.titleView = new TextView(context);
		this.titleView.setPadding(10, 0, 0, 0);
		// The unit is scaled pixels (sp).
		this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		this.titleView.setTextColor(Color.WHITE);
		this.titleView.setGravity(Gravity.CENTER_VERTICAL);
		
		addView(this.titleView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		this.detailView = new TextView(context);
		this.detailView.setPadding(0, 0, 0, 0);
		// Both lines are 20 sp here, while ContactView uses 14 sp for its detail line.
		this.detailView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		this.detailView.setTextColor(Color.rgb(219, 219, 219));
		this.detailView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		
		addView(this.detailView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}
}

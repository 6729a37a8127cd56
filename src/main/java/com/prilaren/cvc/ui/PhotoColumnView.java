/*
 * List row whose children come from the photo_column layout, inflated into this view once in the
 * constructor. bind then finds the children by id and fills in the order number, the name,
 * optional phone text and the photo. ContactModeAdapter creates these rows and reuses them.
 */
package com.prilaren.cvc.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilaren.voicecommander.RUS.R;
import com.prilaren.utility.Logger;

public final class PhotoColumnView extends LinearLayout {
	private int index;
	private String phoneText;
	
	public final void bind(int position, String name, String phoneText, Drawable photoDrawable) {
		// index is always -1, whatever position is.
		this.index = -1;
		this.phoneText = phoneText;
		
		try {
			String numStr = " ";
			// A negative position leaves the order column blank. Otherwise it shows position + 1.
			if (position >= 0)
				numStr = String.valueOf(position + 1) + ". ";
			
			TextView tv = (TextView) this.findViewById(R.id.title_order);
			tv.setText(numStr);
			tv = (TextView) this.findViewById(R.id.contact_name);
			tv.setText(name);
			
			// Text of one character or less hides the phone line. A null phoneText throws here,
			// and the catch below logs it after the order and name are already set.
			if (phoneText.length() > 1) {
				tv = (TextView) this.findViewById(R.id.contact_phone);
				tv.setText(phoneText);
				tv.setVisibility(View.VISIBLE);
			}
			else {
				tv = (TextView) this.findViewById(R.id.contact_phone);
				tv.setVisibility(View.GONE);
			}
			
			// A null drawable leaves the previous image in place; on a reused row that is the
			// photo of an earlier item.
			if (photoDrawable != null) {
				ImageView photoView = (ImageView) this.findViewById(R.id.photo);
				photoView.setImageDrawable(photoDrawable);
			}
		} catch (Exception e) {
			// Any failure, such as a missing child id, is logged and swallowed, so bind never
			// throws.
			Logger.logException("PhotoColView", e);
		}
		
	}
	
	public PhotoColumnView(Context context) {
		super(context);
		
		LayoutInflater li = LayoutInflater.from(context);
		li.inflate(R.layout.photo_column, this);
	}

}

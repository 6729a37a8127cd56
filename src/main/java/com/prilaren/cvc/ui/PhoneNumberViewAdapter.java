package com.prilaren.cvc.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over VCPhoneNumber items. addNumber only appends and does not notify observers.
 */
public final class PhoneNumberViewAdapter extends BaseAdapter {

	private List numbers = new ArrayList();
	private Context context;
	
	public PhoneNumberViewAdapter(Context context) {
		this.context = context;
	}
	
	public final void addNumber(VCPhoneNumber number) {
		numbers.add(number);
	}
	
	@Override
	public final int getCount() {
		return this.numbers.size();
	}

	@Override
	public final Object getItem(int position) {
		return numbers.get(position);
	}

	@Override
	public final long getItemId(int position) {
		// The id is the position, so it changes if items move.
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		PhoneNumberView v;
		
		VCPhoneNumber pn = (VCPhoneNumber) numbers.get(position);
		
		// Only PhoneNumberViews are created here, so a recycled view is one.
		if (convertView == null) {
			v = new PhoneNumberView(this.context);
		} 
		else
			v = (PhoneNumberView) convertView;
		
		v.bind(pn);
		
		return v;
	}

}

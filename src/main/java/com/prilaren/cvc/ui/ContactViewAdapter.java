package com.prilaren.cvc.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over VCContact items. addContact only appends and does not notify observers.
 */
public final class ContactViewAdapter extends BaseAdapter {
	
	private List contacts = new ArrayList();
	private Context context;
	
	public ContactViewAdapter(Context context) {
		this.context = context;
	}
	
	public final void addContact(VCContact contact) {
		contacts.add(contact);
	}

	@Override
	public final int getCount() {
		return this.contacts.size();
	}

	@Override
	public final Object getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public final long getItemId(int position) {
		// The id is the position, so it changes if items move.
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ContactView v;
		
		VCContact contact = (VCContact) contacts.get(position);
		
		// Only ContactViews are created here, so a recycled view is one.
		if (convertView == null) {
			v = new ContactView(this.context);
		} else
			v = (ContactView) convertView;
		
		v.bind(contact, position);
		
		return v;
	}

}

/*
 * Backs a list view with VCPhoneNumber items in insertion order, creating or reusing a
 * PhoneNumberRow per position and showing each number with its one-based position.
 */
package com.prilaren.cvc.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public final class PhoneNumberAdapter extends BaseAdapter {
    
    private Context                       context = null;
    private List                          phoneNumbers = new ArrayList();
    
    @Override
    public final Object getItem(int position) {
        return phoneNumbers.get(position);
    }
    
    public PhoneNumberAdapter(Context ctx) {
        context = ctx;
    }
    
    /**
     * Appends without a duplicate check and sends no change notification.
     */
    public final void addPhoneNumber(VCPhoneNumber number) {
        phoneNumbers.add(number);
    }
    
    @Override
    public final int getCount() {
        return phoneNumbers.size();
    }
    
    @Override
    public final long getItemId(int position) {
        // Item ids are positions.
        return position;
    }
    
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        VCPhoneNumber number = (VCPhoneNumber)phoneNumbers.get(position);
        PhoneNumberRow row;
        if (convertView == null) {
            row = new PhoneNumberRow(context);
        } else {
            // Recycled views are cast to PhoneNumberRow, which holds while this adapter creates
            // every row in its list.
            row = (PhoneNumberRow)convertView;
        }
        // Passes the zero-based position; the row shows it plus one.
        row.bindText(number.getNumber(), position);
        return row;
    }
}

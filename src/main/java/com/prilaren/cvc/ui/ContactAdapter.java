/*
 * Backs a list view with VCContact items in insertion order, creating a ContactRow per position or
 * reusing the recycled one, then binding the contact to it.
 */
package com.prilaren.cvc.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public final class ContactAdapter extends BaseAdapter {
    
    private Context                       context  = null;
    private List                          contacts = new ArrayList();
    
    @Override
    public final Object getItem(int position) {
        return contacts.get(position);
    }
    
    public ContactAdapter(Context cx) {
        context = cx;
    }
    
    /**
     * Appends and keeps duplicates; no change notification is sent here.
     */
    public final void addContact(VCContact contact) {
        contacts.add(contact);
    }
    
    @Override
    public final int getCount() {
        return contacts.size();
    }
    
    @Override
    public final long getItemId(int position) {
        // The id is the position, not the contact id.
        return position;
    }
    
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        VCContact contact = (VCContact)contacts.get(position);
        ContactRow row;
        if (convertView == null) {
            row = new ContactRow(context);
        } else {
            // Recycled views are cast to ContactRow, which holds while this adapter creates every
            // row in its list.
            row = (ContactRow)convertView;
        }
        row.bindContact(contact);
        return row;
    }
}

/*
 * Feeds VCContact items to a list widget and turns each one into a PhotoColumnView row. The name,
 * detail text and drawable of a row depend on the mode set at construction. Mode 0 shows phone
 * labels and a photo, mode 1 a media category label and icon, mode 2 an activity name and icon
 * decoded from the item's name, and mode 3 only the name. Any other mode binds a null name, empty
 * text and no drawable. Items appear in the order addContact added them, and the row id is the
 * position.
 */
package com.prilaren.cvc.ui;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.prilaren.voicecommander.RUS.R;
import com.prilaren.cvc.config2.StaticConfig;
import com.prilaren.utility.ContactMgr;

import java.util.ArrayList;
import java.util.List;

public final class ContactModeAdapter extends BaseAdapter {

	public ContactModeAdapter(Context context, int mode) {
		this.context = context;
		this.mode = mode;
	}
	
	/**
	 * Raw list that only addContact fills, so every element is a VCContact; getView relies on this
	 * when it casts.
	 */
	private List contacts = new ArrayList();
	private Context context;
	private int mode;
	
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
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		PhotoColumnView v;
		Drawable d = null;
		String name = null;
		
		VCContact contact = (VCContact) contacts.get(position);

		StringBuffer phoneTextBuf = new StringBuffer();
		if (mode == 0) {
			// Only the first number of each type is listed
			int[] numberTypeCount = { 0, 0, 0, 0 };

			// Sorting reorders the contact's own numbers, and the sorted order decides which
			// number of each type is listed first.
			contact.sortPhoneNumbers();
			// Types 1, 2, 4 and 8 each keep only their first number, while numbers of other types
			// are all listed. For types 1, 1, 2 with labels A, B, C the text becomes "A. C".
			for (int i = 0; i < contact.getPhoneNumberCount(); i++) {
				VCPhoneNumber num = contact.getPhoneNumber(i);
				boolean skip = false;
				switch (num.getType()) {
				case 1:
					numberTypeCount[0]++;
					if (numberTypeCount[0] > 1)
						skip = true;
					break;
				case 2:
					numberTypeCount[1]++;
					if (numberTypeCount[1] > 1)
						skip = true;
					break;
				case 4:
					numberTypeCount[2]++;
					if (numberTypeCount[2] > 1)
						skip = true;
					break;
				case 8:
					numberTypeCount[3]++;
					if (numberTypeCount[3] > 1)
						skip = true;
					break;
				default:
					break;
				}
				if (skip)
					continue;

				// Index 0 is never skipped because its type counter is only at 1, so it always
				// starts the text without the ". " separator.
				if (i == 0)
					phoneTextBuf.append(num.getLabel());
				else
					phoneTextBuf.append(String.format(". %s", num.getLabel()));
			}

			// Photo...
			Uri photoUri = ContentUris.withAppendedId(ContactMgr.getPeopleContentUri(), contact.getContactId());
			Bitmap photoBitmap = ContactMgr.loadContactPhoto(this.context, photoUri, R.drawable.contact_no_photo, null);
			// Wrapping the bitmap with the context's resources sets its density to the screen's.
			d = new BitmapDrawable(this.context.getResources(), photoBitmap);
			
			name = contact.getName();
		} // contact mode
		else if (mode == 1) {
			// The returned instance is discarded; the call only runs before the static getString
			// lookups below.
			StaticConfig.getInstance(this.context);
			
			int resId;
			// Types 8, 16 and 32 pick album, artist and playlist; every other type falls to the
			// song icon and label.
			switch (contact.getContactType()) {
			case 8:
				resId = R.drawable.music_album;
				phoneTextBuf.append(StaticConfig.getString("VCSetting", "IDS_ALBUMS", ""));
				break;	
			case 16:	
				resId = R.drawable.music_artist;
				phoneTextBuf.append(StaticConfig.getString("VCSetting", "IDS_ARTISTS", ""));
				break;
			case 32:
				resId = R.drawable.music_playlist;
				phoneTextBuf.append(StaticConfig.getString("VCSetting", "IDS_PLAYLIST", ""));
				break;
			default: 
				resId = R.drawable.music_music;
				phoneTextBuf.append(StaticConfig.getString("VCSetting", "IDS_SONGS", ""));
				break;
			}
			d = this.context.getResources().getDrawable(resId);
			name = contact.getName();
		} // music mode
		else if (mode == 2) {
			PackageManager pm = this.context.getPackageManager();
			
			// The first three characters hold the lengths of the name, package and class parts
			String token = contact.getName();
			
			// Name...
			name = token.substring(3, 3 + token.charAt(0));
			
			// Icon...
			int pkgStart = 3 + token.charAt(0);
			// Suppose the first three characters hold lengths 3, 5 and 4: the name is chars 3-5,
			// the package chars 6-10 and the class chars 11-14. A name shorter than its encoded
			// lengths makes substring throw here.
			String pkgName = token.substring(pkgStart, pkgStart + token.charAt(1));
			int classStart = pkgStart + token.charAt(1);
			String className = token.substring(classStart, classStart + token.charAt(2));
			ComponentName cn = new ComponentName(pkgName, className);
			// If the lookup fails, for example on an unknown component, d stays null.
			// PhotoColumnView.bind then keeps whatever image the reused row already shows.
			try {
				d = pm.getActivityIcon(cn);
			} catch (Exception e) {
				d = null;
			}
		} else if (mode == 3) {
			// Name...
			name = contact.getName();

		}

		// A recycled view is cast without a check, so the list may only hand back views that this
		// adapter created.
		if (convertView == null) {
			v = new PhotoColumnView(this.context);

		} else
			v = (PhotoColumnView) convertView;

		// phoneTextBuf stays empty in modes 2 and 3, and an empty text makes the row hide its
		// phone line.
		v.bind(position, name, phoneTextBuf.toString(), d);

		return v;
	}

}

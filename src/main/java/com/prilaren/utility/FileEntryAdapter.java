/*
 * Supplies FileEntry rows to a list. It holds the entry list by reference and uses each position
 * as that row's id. getView builds a FileEntryView for each row, or refills a recycled one, and
 * applies the optional text colour and line limit to it.
 */
package com.prilaren.utility;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class FileEntryAdapter extends BaseAdapter {
	
	/**
	 * setEntries swaps in the caller's list itself, so the adapter and its owner read the same
	 * entries.
	 */
	private List entries = new ArrayList();
	private Context context;
	/**
	 * -1 means no colour override, because getView applies the colour only when it is >= 0.
	 */
	private int textColor = -1;
	/**
	 * -1 means no line limit, because getView applies it only when it is > 0; limitLines sets it
	 * to 1.
	 */
	private int maxLines = -1;
	
	public FileEntryAdapter(Context context) {
		this.context = context;
	}
	
	public final void setEntries(List entries) {
		this.entries = entries;
	}

	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public Object getItem(int position) {
		return entries.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they follow the current order of the list and are not tied to a
		// given file.
		return position;
	}

	public final void clearTextColor()
	{
		textColor = -1;
	}
	
	public final void setItemIcon(Drawable icon, int position) {
		((FileEntry)entries.get(position)).setIcon(icon);
		// Asks the list to redraw, so the row shows the new icon.
		notifyDataSetChanged();
	}
	
	public final void limitLines()
	{
		maxLines = 1;
	}	
	
	@Override
	public View getView(int position, View convertView,	ViewGroup parent)	{
		FileEntryView fileEntryView;
		// A new row takes its name and icon from the entry, while a recycled row is given the name
		// and icon of the entry at this position.
		if (convertView == null) {
			fileEntryView = new FileEntryView(context, (FileEntry)entries.get(position));
			
			if (textColor>=0)
				fileEntryView.setTextColor(textColor);
			if (maxLines>0)
				fileEntryView.setMaxLines(maxLines);			
		} else {
			fileEntryView = (FileEntryView) convertView;
			fileEntryView.setName(((FileEntry)entries.get(position)).getName());
			fileEntryView.setIcon(((FileEntry)entries.get(position)).getIcon());

			if (textColor>=0)
				fileEntryView.setTextColor(textColor);
			if (maxLines>0)
				fileEntryView.setMaxLines(maxLines);
		}
		
		// The padding is set on every call, for new and recycled rows alike.
		fileEntryView.setPadding(0,12,0,13);
		return fileEntryView;
	}
}

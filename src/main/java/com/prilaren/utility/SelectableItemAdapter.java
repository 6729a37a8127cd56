/*
 * Renders each FileEntry of the inherited adapter as a horizontal row. The row has a left image
 * that shows the shared selection icon only at the selected position, the entry's name, and the
 * entry's own icon on the right. The selected position is per-instance state changed through
 * setSelectedPosition, while the icon is static and shared by every instance.
 */
package com.prilaren.utility;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class SelectableItemAdapter extends FileEntryAdapter
{
	private Context context = null;
	/**
	 * Its minimum width and height size both image slots when a row is first built. Set it before
	 * rows are created, because recycled rows keep the size they were built with.
	 */
	private static Drawable selectedIcon = null;
	/**
	 * -1 means no row is selected, since getView only ever compares it with non-negative
	 * positions.
	 */
	private int selectedPosition = -1;
	
	public SelectableItemAdapter(Context context)
	{
		super(context);
		this.context = context;
	}
	
	public static void setSelectedIcon(Drawable drawable)
	{
		selectedIcon = drawable;
	}
	
	/**
	 * Returns the position held before the call, or -1 if none was selected. When
	 * needNotifyDataSetChanged is false, the list is not redrawn until something else notifies it.
	 */
	public final int setSelectedPosition(int position, boolean needNotifyDataSetChanged)
	{
		int lastSelectedPos = selectedPosition;
		selectedPosition = position;
		if (needNotifyDataSetChanged)
			notifyDataSetChanged();		
		return lastSelectedPos;
	}
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		FileEntry entry = (FileEntry)getItem(position);
		ImageView leftImageView;
		TextView textView;
		ImageView rightImageView;
		LinearLayout layout;
		
		if (convertView == null)
		{
			layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setPadding(3, 0, 5, 0);
			layout.setGravity(Gravity.CENTER_VERTICAL);			
			
			leftImageView = new ImageView(context);
			// These ids are what findViewById uses to recover the children when this row comes
			// back as convertView.
			leftImageView.setId(android.R.id.icon1);
			textView = new TextView(context);
			textView.setId(android.R.id.text1);
			textView.setTextSize(21);
			textView.setPadding(0, 12, 0, 12);
		    textView.setTextAppearance(context, android.R.style.TextAppearance_Large);
		    rightImageView = new ImageView(context);
		    rightImageView.setId(android.R.id.icon2);
		    
		    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
	    		(selectedIcon != null) ? selectedIcon.getMinimumWidth() : ViewGroup.LayoutParams.WRAP_CONTENT,
	    		(selectedIcon != null) ? selectedIcon.getMinimumHeight() : ViewGroup.LayoutParams.WRAP_CONTENT);
	    	params.gravity = Gravity.CENTER;
			layout.addView(leftImageView, params);
			// Weight 1 lets the text take the remaining width, which pushes the right image to the
			// end of the row.
			layout.addView(textView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			params = new LinearLayout.LayoutParams(
	    		(selectedIcon != null) ? selectedIcon.getMinimumWidth() : ViewGroup.LayoutParams.WRAP_CONTENT,
	    		(selectedIcon != null) ? selectedIcon.getMinimumHeight() : ViewGroup.LayoutParams.WRAP_CONTENT);
	    	params.gravity = Gravity.CENTER;
			layout.addView(rightImageView, params);
		}
		else
		{
			layout = (LinearLayout)convertView;
			leftImageView = (ImageView)layout.findViewById(android.R.id.icon1);
			textView = (TextView)layout.findViewById(android.R.id.text1);
			rightImageView = (ImageView)layout.findViewById(android.R.id.icon2);			
		}
		
		// Each branch sets or clears its view explicitly, because a recycled row still holds the
		// previous item's image and text.
		if (selectedIcon != null && selectedPosition == position)
			leftImageView.setImageDrawable(selectedIcon);
		else
			leftImageView.setImageDrawable(null);
		if (entry != null && entry.getName() != null)
			textView.setText(entry.getName());
		else
			textView.setText("");
		if (entry != null && entry.getIcon() != null)
			rightImageView.setImageDrawable(entry.getIcon());
		else
			rightImageView.setImageDrawable(null);
		
		return layout;
	}
}

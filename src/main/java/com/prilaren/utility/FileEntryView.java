/*
 * A horizontal list row with a FileEntry's icon to the left of its name. The constructor fills
 * both from the entry. The setters let the adapter reuse the row for another entry, or change its
 * name colour and line limit.
 */
package com.prilaren.utility;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class FileEntryView
    extends LinearLayout
{

    private TextView  nameView;
    private ImageView iconView;

    public FileEntryView(Context context, FileEntry fileEntry)
    {
        super(context);
        // The icon goes left of the name, with both centred vertically.
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        iconView = new ImageView(context);
        iconView.setImageDrawable(fileEntry.getIcon());
		// The right padding of 5 keeps the icon apart from the name, and the top padding of 2
		// moves the icon down a little.
		iconView.setPadding(0, 2, 5, 0);
        addView(iconView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        nameView = new TextView(context);
        nameView.setText(fileEntry.getName());
        // This style makes names large. The lines below keep each name on one line and cut off a
        // long name at its end.
        nameView.setTextAppearance(context, android.R.style.TextAppearance_Large);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        nameView.setSingleLine();
        nameView.setHorizontallyScrolling(true);
        addView(nameView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The adapter calls this when it reuses the row for the entry at another position.
     */
    public final void setName(String name)
    {
        nameView.setText(name);
    }

    public final void setIcon(Drawable drawable)
    {
        iconView.setImageDrawable(drawable);
    }
    
    public final void setTextColor(int textColor)
    {
    	nameView.setTextColor(textColor);
    }
    
    public final void setMaxLines(int maxLines)
    {
    	nameView.setMaxLines(maxLines);
    }
}

package com.prilaren.utility;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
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
        // 0 is LinearLayout.HORIZONTAL and 16 is Gravity.CENTER_VERTICAL, which puts the icon left
        // of the name with both centred vertically.
        setOrientation(0);
        setGravity(16);
        iconView = new ImageView(context);
        iconView.setImageDrawable(fileEntry.getIcon());
		iconView.setPadding(0, 2, 5, 0);
        // -2 is WRAP_CONTENT in both dimensions.
        addView(iconView, new android.widget.LinearLayout.LayoutParams(-2, -2));
        nameView = new TextView(context);
        nameView.setText(fileEntry.getName());
        nameView.setTextAppearance(context, android.R.style.TextAppearance_Large);
        // Long names stay on one line and are cut with an ellipsis at the end.
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        nameView.setSingleLine();
        nameView.setHorizontallyScrolling(true);
        addView(nameView, new android.widget.LinearLayout.LayoutParams(-2, -2));
    }

    /**
     * These setters bind a recycled row to another entry.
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

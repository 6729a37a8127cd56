package com.prilaren.utility;

import android.graphics.drawable.Drawable;

public final class FileEntry
    implements Comparable
{

	private Drawable    icon;
    private String      name;
    private boolean     enabled;

    public FileEntry(String name, Drawable icon)
    {
        this.name = "";
        enabled = true;
        this.icon = icon;
        this.name = name;
    }

    /**
     * ".." ranks before any other entry, whichever side it is on. Otherwise the order is
     * case-sensitive String order, so "B.txt" comes before "a.txt". A null own name throws unless
     * the other name is "..".
     */
    public final int compareTo(Object object)
    {
        String name = ((FileEntry)object).name;
        if(name.compareTo("..") == 0)
            return "..".equals(this.name) ? 0 : 1;
        if("..".equals(this.name))
            return -1;
        if(this.name == null)
            throw new IllegalArgumentException();
        else
            return this.name.compareTo(name);
    }

    public final String getName()
    {
        return name;
    }

    public final void setIcon(Drawable drawable)
    {
        icon = drawable;
    }

    public final Drawable getIcon()
    {
        return icon;
    }
}

/*
 * Wraps a content-resolver query over one contact's phone rows and exposes the fields of the
 * current row. selectByContactId, or selectByIdentity which maps into it, opens the cursor and
 * closes any earlier one. Callers then step with moveToFirst, isAfterLast and moveToNext and read
 * the row through the getters. The getters return 0, "" or false when the position is off the rows
 * or the read throws. close releases the cursor and resets it to null.
 */
package com.prilaren.voicecommander;

import android.content.Context;
import android.database.Cursor;

import com.prilaren.utility.ContactMgr;
import com.prilaren.utility.Logger;

public final class ContactPhoneCursor 
{
	private Cursor cursor = null;
	private Context context = null;
	/**
	 * Every query requests exactly these columns, and each getter looks its column up by name
	 * within this set.
	 */
	private static final String[] projection =
		new String[] { 
			ContactMgr.getPhonesFieldID(),
			ContactMgr.getPhonesFieldType(),
			ContactMgr.getPhonesFieldLabel(),
			ContactMgr.getPhonesFieldNumber(),
			ContactMgr.getPhonesFieldContactID(),
			ContactMgr.getPhonesFieldIsPrimary()
		};
	/**
	 * Rows come back ordered by the raw phone type value.
	 */
	private static final String sortOrder = ContactMgr.getPhonesFieldType();
	
	public ContactPhoneCursor(Context context)
	{
		this.context = context;
	}
	
	public final String getLabel()
	{
		try
		{
			// With no open cursor this call throws, and the catch below turns that into the same
			// "" result as an off-row position.
			if (cursor.isBeforeFirst() || cursor.isAfterLast())
	        {
				return "";
	        }
			
			return cursor.getString(cursor.getColumnIndexOrThrow(ContactMgr.getPhonesFieldLabel()));
		}
		catch (Exception exception)
		{
		}
		return "";
	}

	public final int getId()
	{
		try
		{
			if (cursor.isBeforeFirst() || cursor.isAfterLast())
			{
				return 0;
			}
			
			return cursor.getInt(cursor.getColumnIndexOrThrow(ContactMgr.getPhonesFieldID()));
		}
		catch (Exception exception)
	    {
		}
		return 0;
	}

	public final String getNumber()
	{
		try
		{
			if (cursor.isBeforeFirst() || cursor.isAfterLast())
	        {
	        	return "";
	        }
			
			return cursor.getString(cursor.getColumnIndexOrThrow(ContactMgr.getPhonesFieldNumber()));
		}
		catch (Exception exception)
		{
		}
		return "";
	}

	public final int getType()
	{
		try
		{
			if ((this.cursor == null) || (this.cursor.isBeforeFirst()) || (this.cursor.isAfterLast()))
			{
				return 0;
			}
            // Maps the platform type to the bit values used by hasPhoneType and the prompt
            // builders: home 1, work 2, mobile 4, custom 16, and anything else, including "other",
            // 8. A mobile row, for example, returns 4.
            int iType = this.cursor.getInt(this.cursor.getColumnIndexOrThrow(ContactMgr.getPhonesFieldType()));
            if (iType == ContactMgr.getPhoneTypeHome())
            {
                return 1;
    	}
            else if (iType == ContactMgr.getPhoneTypeMobile())
            {
            	return 4;
            }
            else if (iType == ContactMgr.getPhoneTypeWork())
            {
            	return 2;
        	}
            else if (iType == ContactMgr.getPhoneTypeCustom())
    	{
            	return 16;
        	}
            else
            {
            	return 8;
        	}
		}
		catch (Exception exception)
		{
		}
		return 0;
	}
	
	/**
	 * Walks from the first row and returns true at the first row whose type maps to iType, leaving
	 * the cursor on that row; otherwise the cursor ends after the last row. iType must be a single
	 * bit: a mask such as 3 matches nothing. Unlike getType, a type outside the five listed never
	 * matches iType 8.
	 */
	public final boolean hasPhoneType(int iType)
	{
		if (this.cursor != null)
	    {
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
	        {
				int iTempType = cursor.getInt(
						cursor.getColumnIndexOrThrow(ContactMgr.getPhonesFieldType()));
	            if (((iTempType == ContactMgr.getPhoneTypeHome()) && (iType == 1)) || 
	                ((iTempType == ContactMgr.getPhoneTypeWork()) && (iType == 2)) || 
	                ((iTempType == ContactMgr.getPhoneTypeMobile()) && (iType == 4)) || 
	                ((iTempType == ContactMgr.getPhoneTypeOther()) && (iType == 8)) || 
	                ((iTempType == ContactMgr.getPhoneTypeCustom()) && (iType == 16)))
	            {
	                return true;
	            }
			}
	    }
	    else
	    {
	      Logger.warn("Without cursor");
	    }

	    return false;
	}

	public final boolean isPrimary()
	{
	    try
	    {
	        if ((this.cursor == null) || (this.cursor.isBeforeFirst()) || (this.cursor.isAfterLast()))
	        {
	            return false;
	        }
	        // Any nonzero value in the primary column counts as primary.
	        int iIsPrimary = this.cursor.getInt(this.cursor.getColumnIndexOrThrow(ContactMgr.getPhonesFieldIsPrimary()));
	        return iIsPrimary != 0;
	    }
	    catch (Exception exception)
	    {
	    }
	    
	    return false;
	}

	// Identities lie in 0x10000000..0x1FFFFFFF; the offset from 0x10000000 is the contact ID
	public final boolean selectByIdentity(int identity)
	{
	  // A value just outside the range, such as 0x20000000 (536870912), is logged and rejected.
	  if ((identity > 536870911) || (identity < 268435456))
	  {
	    Logger.error("Invalid contact identify: 0x%08x", identity);
	    return false;
	  }
	  // Example: identity 0x10000005 (268435461) minus 268435456 gives contact ID 5.
	  int cid = identity - 268435456;
	  return selectByContactId(cid);
	}

	public final boolean selectByContactId(int iContactID)
	{
	  if (cursor != null)
	  {
	    cursor.close();
	  }
	  
	  // The ID is written straight into the selection text, so the query passes no selection
	  // arguments.
	  String selection = ContactMgr.getPhonesFieldContactID() + "=" + Integer.toString(iContactID);
	  
	  cursor = context.getContentResolver().query(
	      ContactMgr.getPhonesContentUri(), 
	      projection,
	      selection,
	      null,
	      sortOrder);
	  // A null result from query leaves cursor null, so the getters and the count return their
	  // defaults.
	  return cursor != null;
	}

	public final void close()
	{
	  if (cursor != null)
	  {
	    cursor.close();
	    // Resetting to null makes getCount return 0 and the movement methods do nothing until
	    // another select.
	    cursor = null;
	  }
	}

	public final int getCount()
	{
		return cursor == null ? 0 : cursor.getCount();
	}

	public final void moveToFirst()
	{
	    if (cursor != null)
	    {
	    	cursor.moveToFirst();
	    }
	}

	public final boolean isAfterLast()
	{
		return cursor == null ? false : cursor.isAfterLast();
	}

	public final void moveToNext()
	{
	    if (cursor != null)
	    {
	    	cursor.moveToNext();
	    }
	}
}

/*
 * Feeds a list view with text-only rows. setItems stores the labels together with a parallel array
 * of ids, using -1 for any id that is missing. getItemId and getView both use a row's id when it
 * is zero or more, and its position otherwise. getView also asks the EnabledChecker whether each
 * row is enabled, passing it the position and that resolved id.
 */
package com.prilaren.utility;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prilaren.voicecommander.RUS.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A <code>BaseAdapter</code> implementation.
 * Each item displays a simple text, without icon.
 * 
 *
 */
public final class ItemAdapter extends BaseAdapter
{
	// /////////////////////
	// Fields
	// /////////////////////
	private EnabledChecker checker;
	/**
	 * Runs parallel to items, one entry per row; a negative entry means the row's position stands
	 * in as its id.
	 */
	private int itemIds[] = null;
	private ArrayList items = new ArrayList();
	private LayoutInflater inflater;
	
	/**
	 * 
	 * @param context <code>getSystemService()</code> will be invoked during instantiation.
	 * @param checker
	 */
	public ItemAdapter(Context context, EnabledChecker checker)
	{
		itemIds = new int[0];
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.checker = checker;
	}
	
	/**
	 * A null items array leaves the adapter unchanged. Ids are padded with -1 or cut to the item
	 * count, so 3 items with ids {7} give {7,-1,-1}. When the lengths already match, the caller's
	 * array itself is stored.
	 */
	public final void setItems(String[] items, int[] itemIds)
	{
		if (items != null)
		{
			if (itemIds == null)
			{
				itemIds = new int[items.length];
				Arrays.fill(itemIds, -1);
			}
			else if (itemIds.length != items.length)
			{
				int[] buf = new int[items.length];
				Arrays.fill(buf, -1);
				System.arraycopy(itemIds, 0, buf, 0, Math.min(itemIds.length, buf.length));
				itemIds = buf;
			}

			this.items.clear();
			this.items.addAll(Arrays.asList(items));
			this.itemIds = itemIds;
		}
	}
	
	public final void setItems(String[] items)
	{
		setItems(items, null);
	}

	// //////////////////////////////
	// BaseAdapter Overriding
	// //////////////////////////////
	/* (non-Javadoc)
	 * @see android.widget.ListAdapter#getCount()
	 */
	@Override
	public final int getCount()
	{
		return items.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.ListAdapter#getItem(int)
	 */
	@Override
	public final Object getItem(int pos)
	{
		return items.get(pos);
	}

	/* (non-Javadoc)
	 * @see android.widget.ListAdapter#getItemId(int)
	 */
	@Override
	public final long getItemId(int position)
	{
		// With ids {7,-1}, position 0 gives 7 and position 1 gives 1. Out-of-range positions also
		// return the position.
		return position >= 0 && position < itemIds.length && itemIds[position] >= 0 ? itemIds[position] : position;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public final View getView(int pos, View reuseConverView, ViewGroup parent)
	{
		TextView text;
		// A recycled row is reused as is, so it must be the TextView inflated here.
		if (reuseConverView == null)
			text = (TextView) inflater.inflate(R.layout.simple_list_item_1, parent, false);
		else
			text = (TextView) reuseConverView;
		
		text.setText((String) items.get(pos));
		// After setItems, itemIds has the same length as items, so pos indexes both arrays.
		text.setEnabled(checker.isEnabled(pos, itemIds[pos] >= 0 ? itemIds[pos] : pos));

		return text;
	}
}

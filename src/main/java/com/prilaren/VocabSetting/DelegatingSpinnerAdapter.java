/*
 * Wraps a SpinnerAdapter so it can also serve as a ListAdapter, forwarding counts, items, ids,
 * observers and drop-down views to the delegate. A null delegate behaves as an empty adapter:
 * count 0, null items and views, id -1 and no stable ids. Every row is enabled and reported as one
 * view type.
 */
package com.prilaren.VocabSetting;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

final class DelegatingSpinnerAdapter
  implements ListAdapter, SpinnerAdapter
{
  private SpinnerAdapter delegate;

  public DelegatingSpinnerAdapter(SpinnerAdapter adapter)
  {
    this.delegate = adapter;
  }

  public final boolean areAllItemsEnabled()
  {
    return true;
  }

  public final View getDropDownView(int position, View convertView, ViewGroup parent)
  {
    if (this.delegate == null)
      return null;
    return this.delegate.getDropDownView(position, convertView, parent);
  }

  public final int getItemViewType(int position)
  {
    // One view type for all rows matches getViewTypeCount; the delegate's own view types are never
    // consulted.
    return 0;
  }

  public final int getViewTypeCount()
  {
    return 1;
  }

  public final boolean hasStableIds()
  {
    return (this.delegate != null) && (this.delegate.hasStableIds());
  }

  public final boolean isEmpty()
  {
    // Goes through getCount, so a null delegate counts as empty.
    return getCount() == 0;
  }

  public final boolean isEnabled(int position)
  {
    return true;
  }

  public final void registerDataSetObserver(DataSetObserver observer)
  {
    if (this.delegate != null)
      this.delegate.registerDataSetObserver(observer);
  }

  public final void unregisterDataSetObserver(DataSetObserver observer)
  {
    if (this.delegate != null)
      this.delegate.unregisterDataSetObserver(observer);
  }

  public final int getCount()
  {
    if (this.delegate == null)
      return 0;
    return this.delegate.getCount();
  }

  public final Object getItem(int position)
  {
    if (this.delegate == null)
      return null;
    return this.delegate.getItem(position);
  }

  public final long getItemId(int position)
  {
    if (this.delegate == null)
      return -1L;
    return this.delegate.getItemId(position);
  }

  // The list view shows the same views as the drop-down
  public final View getView(int position, View convertView, ViewGroup parent)
  {
    return getDropDownView(position, convertView, parent);
  }
}

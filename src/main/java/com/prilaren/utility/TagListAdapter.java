package com.prilaren.utility;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilaren.VocabSetting.StringFilter;
import com.prilaren.cvc.config2.SearchState;

import java.util.ArrayList;

/**
 * The voice-tag list: each row shows the tag's text, the voice-tag icon when the tag is trained
 * (hidden) and playable, and a check box for enabled. The check box can be used only on a
 * selectable row: one whose text the filter accepts, or whose tag is trained. A click on it goes
 * to ListSelection.toggleSelection.
 */
public final class TagListAdapter extends BaseAdapter implements View.OnClickListener
{
	private final Context context;
	private final StringFilter filter;
	private final ListSelection selection;
	private ArrayList items = new ArrayList();
	/** Per row; null until first asked. */
	private Boolean[] selectable = new Boolean[0];
	/** Per row; null means playable. */
	private Boolean[] playable = new Boolean[0];

	public TagListAdapter(Context context, StringFilter filter, ListSelection selection)
	{
		this.context = context;
		this.filter = filter;
		this.selection = selection;
	}

	/** The adapter shows the list itself, not a copy. */
	public final void setItems(ArrayList items)
	{
		this.items = items != null ? items : new ArrayList();
		selectable = new Boolean[this.items.size()];
		playable = new Boolean[this.items.size()];
		notifyDataSetChanged();
	}

	public final SearchState getTagAt(int position)
	{
		return (SearchState) items.get(position);
	}

	public final void setAllChecked(boolean checked)
	{
		for (int i = 0; i < items.size(); i++)
			getTagAt(i).enabled = checked;
		notifyDataSetChanged();
	}

	public final void setChecked(boolean checked, int position)
	{
		getTagAt(position).enabled = checked;
		notifyDataSetChanged();
	}

	public final boolean isSelectable(int position)
	{
		if (position < 0 || position >= selectable.length)
			return false;
		if (selectable[position] == null)
		{
			SearchState tag = getTagAt(position);
			selectable[position] = Boolean.valueOf(tag.hidden || filter.accept(tag.text));
		}
		return selectable[position].booleanValue();
	}

	public final void setSelectable(boolean value, int position)
	{
		selectable[position] = Boolean.valueOf(value);
		notifyDataSetChanged();
	}

	/** A trained tag is also selectable. */
	public final void setTrained(boolean trained, int position)
	{
		getTagAt(position).hidden = trained;
		if (trained)
			selectable[position] = Boolean.TRUE;
		notifyDataSetChanged();
	}

	public final void setPlayable(boolean value, int position)
	{
		playable[position] = Boolean.valueOf(value);
		notifyDataSetChanged();
	}

	@Override
	public final int getCount()
	{
		return items.size();
	}

	@Override
	public final Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public final long getItemId(int position)
	{
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		LinearLayout row = (LinearLayout) convertView;
		if (row == null)
		{
			row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(android.view.Gravity.CENTER_VERTICAL);
			row.setPadding(8, 0, 0, 0);

			TextView text = new TextView(context);
			text.setTextAppearance(context, android.R.style.TextAppearance_Medium);
			row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

			ImageView icon = new ImageView(context);
			icon.setImageDrawable(TagListIcons.voiceTagIcon != null ? copy(TagListIcons.voiceTagIcon) : null);
			row.addView(icon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			CheckBox check = new CheckBox(context);
			Drawable button = newCheckBoxDrawable();
			if (button != null)
				check.setButtonDrawable(button);
			// The row keeps its own clicks and long clicks.
			check.setFocusable(false);
			check.setOnClickListener(this);
			row.addView(check, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		SearchState tag = getTagAt(position);
		boolean canSelect = isSelectable(position);
		TextView text = (TextView) row.getChildAt(0);
		text.setText(tag.text);
		text.setEnabled(canSelect);
		row.getChildAt(1).setVisibility(tag.hidden && playable[position] != Boolean.FALSE ? View.VISIBLE : View.INVISIBLE);
		CheckBox check = (CheckBox) row.getChildAt(2);
		check.setTag(Integer.valueOf(position));
		check.setChecked(tag.enabled);
		check.setEnabled(canSelect);
		return row;
	}

	/** Check box clicked: the selection decides, then the box shows the tag's state again. */
	public final void onClick(View view)
	{
		int position = ((Integer) view.getTag()).intValue();
		selection.toggleSelection(position);
		if (position < items.size())
			((CheckBox) view).setChecked(getTagAt(position).enabled);
	}

	/** A state list from TagListIcons (its order), or null when none were given. */
	private static Drawable newCheckBoxDrawable()
	{
		Drawable[] icons = TagListIcons.checkBoxIcons;
		if (icons == null || icons.length < 8)
			return null;
		final int checked = android.R.attr.state_checked;
		final int enabled = android.R.attr.state_enabled;
		final int focused = android.R.attr.state_focused;
		final int pressed = android.R.attr.state_pressed;
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { -checked, -enabled, focused }, copy(icons[4]));
		states.addState(new int[] { checked, -enabled, focused }, copy(icons[6]));
		states.addState(new int[] { -checked, -enabled }, copy(icons[0]));
		states.addState(new int[] { checked, -enabled }, copy(icons[2]));
		states.addState(new int[] { -checked, pressed }, copy(icons[5]));
		states.addState(new int[] { checked, pressed }, copy(icons[7]));
		states.addState(new int[] { -checked }, copy(icons[1]));
		states.addState(new int[] { checked }, copy(icons[3]));
		return states;
	}

	/** Each check box needs drawables of its own, as a drawable keeps the state of one view. */
	private static Drawable copy(Drawable d)
	{
		return d.getConstantState() != null ? d.getConstantState().newDrawable() : d;
	}
}

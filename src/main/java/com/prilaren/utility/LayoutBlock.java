package com.prilaren.utility;

import android.content.Context;
import android.os.Handler;
import android.widget.LinearLayout;

/**
 * Content of the FileBrowserDialog. When its size changes it sends message 125 with arg1 = the
 * new content height to the handler.
 */
final class LayoutBlock extends LinearLayout
{
	private Handler handler = null;

	LayoutBlock(Context context)
	{
		super(context);
	}

	final void setHandler(Handler handler)
	{
		this.handler = handler;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		if (handler != null)
			handler.sendMessage(handler.obtainMessage(125, h, 0));
	}
}

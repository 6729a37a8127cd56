/*
 * A TextView that draws laid-out text blocks over its own text, whose plain text is reduced to
 * blank lines reserving height. New text and each size change are posted to a main-looper handler
 * that calls applyFormat, which lays the string out into TextBlocks for this view, stores them for
 * onDraw and sets the placeholder lines. Toggling formatting re-lays out at once.
 */
package com.prilaren.cvc.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.prilaren.utility.Logger;

public class FmtTextView extends TextView {
    
    private String                        text    = null;
    private TextBlock[]                   blocks  = null;
    /**
     * Bound to the main looper, so applyFormat reached through it runs on the UI thread.
     */
    private TextUpdateHandler             handler = new TextUpdateHandler(this);
    private boolean                       formatting = true;
    private Context                       context = null;
    
    /**
     * context stays null with this constructor and is passed as is to TextBlock.layoutLines.
     */
    public FmtTextView(Context cx) {
        super(cx);
    }
    
    public FmtTextView(Context cx, AttributeSet attrs) {
        super(cx, attrs);
        context = cx;
    }
    
    public FmtTextView(Context cx, AttributeSet attrs, int defStyle) {
        super(cx, attrs, defStyle);
        context = cx;
    }
    
    @Override
    protected void onDraw(Canvas cvs) {
        TextPaint paint;
        // Nothing is drawn, not even the base text, until blocks exist; they are drawn last to
        // first.
        if (blocks != null) {
            paint = getPaint();
            super.onDraw(cvs);
            for (int i = blocks.length - 1; i >= 0; i--) {
                blocks[i].draw(cvs, paint);
            }
        }
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
        super.onSizeChanged(w, h, oldWidth, oldHeight);
        // Every size change re-lays out the stored text; if it is still null the handler only
        // logs.
        handler.sendMessage(handler.obtainMessage(1, text));
    }
    
    public final void setFormattedText(CharSequence s) {
        text = s.toString();
        // At zero width nothing is posted; the later onSizeChanged picks up the stored text.
        if (getWidth() > 0) {
            handler.sendMessage(handler.obtainMessage(1, text));
        }
    }
    
    public final void setFormatting(boolean enabled) {
        boolean last = formatting;
        formatting = enabled;
        // Runs only on an actual change and calls applyFormat directly, not through the handler,
        // so the caller is on the UI thread.
        if (formatting != last && text != null && getWidth() > 0) {
            applyFormat(text);
        }
    }
    
    void applyFormat(String s) {
        StringBuffer strBuf;
        TextPaint paint;
        int lines, maxHeight, lineHeight;
        
        text = s;
        try {
            // The last argument is true when formatting is off. Any exception leaves blocks null,
            // which is logged below.
            blocks = TextBlock.layoutLines(context, s, this, !formatting);
        } catch (Exception e) {
            blocks = null;
        }
        if (blocks != null && blocks.length > 0) {
            strBuf   = new StringBuffer();
            paint    = getPaint();
            // Height is the first point's y of the last block, or 0 if it has none, plus the
            // font's bottom.
            maxHeight = blocks[blocks.length - 1].points.length > 0 ? blocks[blocks.length - 1].points[0].y : 0;
            maxHeight += paint.getFontMetricsInt().bottom;
            lineHeight = paint.getFontMetricsInt().descent - paint.getFontMetricsInt().ascent;
            // Ceiling division: maxHeight 50 with lineHeight 16 gives 3 + 1 = 4 lines.
            lines = maxHeight / lineHeight + (maxHeight % lineHeight == 0 ? 0 : 1);
            // blank lines so the view reserves the height of the drawn blocks
            for (int i = 0; i < lines; i++) {
                // Each line holds one space, e.g. four lines become " \n \n \n ".
                strBuf.append(" ");
                if (i + 1 < lines) {
                    strBuf.append("\n");
                }
            }
            setText(strBuf);
        } else {
            Logger.error("Parsing text failed: %s", s);
        }
        // Redraws even on failure, when onDraw draws nothing.
        postInvalidate();
    }
}

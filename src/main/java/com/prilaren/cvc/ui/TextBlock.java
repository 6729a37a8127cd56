/*
 * Lays marked-up text out as rows for drawing on a canvas and draws each row in alternating
 * colors. layoutLines splits the input at ListMarker tokens and adds each piece's prefix.
 * findBreaks then strips the color markers and records where the colored segments start. The
 * result is measured against the TextView's width and, when too wide, wrapped with BreakRule,
 * while sliceBreaks rebases the segment offsets for each row. Each row becomes a TextBlock of
 * segments and baseline points, returned top to bottom, which the caller draws with its own Canvas
 * and Paint.
 */
package com.prilaren.cvc.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.prilaren.utility.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public final class TextBlock {
	
	/**
	 * These are not final, so any code in the package can change the colors that draw uses.
	 */
	protected static int WHITE = Color.WHITE;
	protected static int YELLOW = Color.YELLOW;
	protected static int GRAY = Color.GRAY;
	protected static int DARK_YELLOW = 0xFF888800;
	
	private String[] lines = null;
	/**
	 * Baseline start of each segment in lines, in the same order; all segments share one y.
	 */
	Point[] points = null;
	
	private boolean alternate = false;
	private boolean useAltColors = false;
	
	/**
	 * Flipping for an even segment count makes segment 0 always take the color of the alternate
	 * argument, because draw starts from the last segment. With two segments and alternate false,
	 * the stored flag is true, so segment 1 is drawn yellow and segment 0 white.
	 */
	private TextBlock(String[] lines, Point[] points, boolean alternate, boolean useAltColors) {
		this.lines = lines;
		this.points = points;
		if (this.lines.length % 2 == 0)
			alternate = !alternate;
		this.alternate = alternate;
		this.useAltColors = useAltColors;
	}
	
	protected final void draw(Canvas canvas, Paint paint) {
		if (canvas == null || paint == null || lines == null || points == null)
			return;
		
		boolean lightColor = alternate;
		int currentColor;
		
		// Goes from the last segment down and flips the color after each one, null segments
		// included, so colors keep alternating by index.
		for (int i = lines.length - 1; i >= 0; i--) {
			if (lines[i] != null) {
				if (useAltColors)
					currentColor = lightColor ?	DARK_YELLOW: GRAY;
				else
					currentColor = lightColor ?	YELLOW: WHITE;
				
				paint.setColor(currentColor);
				canvas.drawText(lines[i], points[i].x, points[i].y, paint);
			}
			lightColor = !lightColor;
		}
	}
	
	/**
	 * breaks holds the ascending start offset of each segment in text, and segment i ends at the
	 * next break or at the end of text. x advances by each segment's measured width, so the
	 * segments are drawn end to end. Text before breaks[0] is not drawn, and an empty breaks gives
	 * a block that draws nothing.
	 */
	private static TextBlock createBlock(String text, Point point, TextPaint paint, int[] breaks, boolean alternate, boolean useAltColors) {
		
		int size = breaks.length;
		String[] lines = new String[size];
		Point[] points = new Point[size];
		int x = point.x;
		float[] charsWidth = new float[text.length()];
		
		paint.getTextWidths(text, charsWidth);
		
		for (int i = 0; i < size; i++) {
			points[i] = new Point(x, point.y);
			if (i < (size - 1) && breaks[i + 1] <= text.length())
				lines[i] = text.substring(breaks[i], breaks[i+1]);
			else
				lines[i] = text.substring(breaks[i]);
			
			for (int j = (breaks[i] + lines[i].length() - 1); j >= breaks[i]; j--)
				x += charsWidth[j];
		}
		
		return new TextBlock(lines, points, alternate, useAltColors);
	}
	
	/**
	 * Finds each pair of open and close color markers and records where the marked run starts and
	 * ends. It edits the buffer in place: unless a marker's flag is true, the open marker is
	 * removed and the close marker becomes one space. With one-character open and close markers O
	 * and C whose flags are false, "abOcdCef" becomes "abcd ef" with breaks [0, 2, 4].
	 */
	private static int[] findBreaks(StringBuffer slashedText) {
		
		if (slashedText == null || slashedText.length() <= 0)
			return new int[0];
		
		int currentPosition = 0;
		int[] result = new int[slashedText.length()];
		int currentResultIndex = 0;
		
		while (currentPosition >=0) {
			int slashStart = Integer.MAX_VALUE;
			int slashEnd = Integer.MAX_VALUE;
			PathMarker firstSlash = null;
			PathMarker secondSlash = null;
			
			// Find the first slash on marker
			for (int i=PathMarker.slashMarkers.length-1; i >= 0; i--) {
				// On a tie the later array entry wins, because the scan runs backwards and only a
				// strictly smaller index replaces the pick.
				int marker = slashedText.indexOf(PathMarker.slashMarkers[i].marker, currentPosition);
				if (marker >= 0 && marker < slashStart) {
					slashStart = marker;
					firstSlash = PathMarker.slashMarkers[i];
				}
			}
			
			// Find the next backslash off marker
			for (int i=PathMarker.backslashMarkers.length-1; i >= 0; i--) {
				int marker = slashedText.indexOf(PathMarker.backslashMarkers[i].marker, slashStart + 1);
				if (marker >= 0 && marker < slashEnd) {
					slashEnd = marker;
					secondSlash = PathMarker.backslashMarkers[i];
				}
			}
			
			// Add the starting break point
			if (currentPosition == 0 && slashStart > 0) {
				result[currentResultIndex] = 0;
				currentResultIndex++;
			}
			
			// Add the break if both markers were found
			if (slashStart != Integer.MAX_VALUE && slashEnd != Integer.MAX_VALUE) {
				result[currentResultIndex++] = slashStart;
				currentPosition = slashEnd;
				
				// Strip out the slash on characters
				if (!firstSlash.flag) {
					int i = slashStart + firstSlash.marker.length();
					slashedText.replace(slashStart, i, "");
					currentPosition -= firstSlash.marker.length();
				}
				
				// This is the close marker's offset, already shifted back by the stripped open
				// marker, and it starts the segment that follows the marked run.
				result[currentResultIndex++] = currentPosition;
				
				// If flag is false, replace the slash off characters with a space
				if (!secondSlash.flag) {
					// After the space is swapped in, the next search starts two characters on,
					// past the space and the character after it.
					slashedText.replace(currentPosition, currentPosition + secondSlash.marker.length(), " ");
					currentPosition += 2;
				}
				else {
					currentPosition += secondSlash.marker.length();
				}
				
			}
			else
				currentPosition = -1;
		}
		
		int[] resizedResult = new int[currentResultIndex];
		System.arraycopy(result, 0, resizedResult, 0, currentResultIndex);
		
		return resizedResult;
	}
	
	/**
	 * Keeps the breaks within [start, end], rebased to start, and makes sure the result begins
	 * with 0 so the row's first characters form a segment. For breaks [0, 2, 4] with start 3 and
	 * end 10, only 4 qualifies and the result is [0, 1]; with none in range the result is [0].
	 */
	private static int[] sliceBreaks(int[] breaks, int start, int end) {
		
		int length = breaks.length;
		// The extra slot makes room for the leading 0 that is inserted when the first kept break
		// lies after start.
		int[] result = new int[length + 1];
		int currentIndex = 0;
		Arrays.fill(result, 0);
		
		for (int i=0; i < length; i++) {
			if (breaks[i] >= start && breaks[i] <= end) {
				if (currentIndex == 0) {
					if (currentIndex < length && breaks[i] > start)
						currentIndex++;
				}
				
				result[currentIndex] = (breaks[i] - start);
				currentIndex++;
			}
		}
		
		int resultLength = (currentIndex == 0 ? 1 : currentIndex);
		int[] resizedResult = new int[resultLength];
		System.arraycopy(result, 0, resizedResult, 0, (currentIndex != 0 ? currentIndex : 1));
		
		return resizedResult;
	}
	
	/**
	 * Returns null for null data or textView. The view's width, padding and paint drive every
	 * measurement, so it must already be laid out; a width of 0 makes maxLineWidth negative.
	 */
	public static TextBlock[] layoutLines(Context context, String data, TextView textView, boolean skipHeadings) {
		
		if (data == null || textView == null) {
			Logger.log("Invalid parameter: %s is null", (data == null ? "String" : "TextView"));
			return null;
		}
		
		Object[][] markedupLines = null;
		String remainder = data;
		ListMarker previousMarker = ListMarker.PLAIN;
		ListMarker nextMarker = null;
		int markerIndex = -1;
		int nextMarkerIndex = 0;
		// Numbers kind 5 items from 1 across the whole text and is never reset.
		int markerLevel = 1;
		
		// Split the text at the list markers, pairing each piece with the marker before it
		{
			ArrayList<String> lineList = new ArrayList<String>(32);
			ArrayList<ListMarker> markerList = new ArrayList<ListMarker>(32);
			
			while (remainder != null) {
				nextMarkerIndex = Integer.MAX_VALUE;
				
				// Finds the earliest token. On a tie the later MARKERS entry wins, which picks the
				// longer of two overlapping tokens.
				for (int i=ListMarker.MARKERS.length-1; i >= 0; i--) {
					markerIndex = remainder.indexOf(ListMarker.MARKERS[i].token);
					if (markerIndex >= 0 && markerIndex < nextMarkerIndex) {
						nextMarker = ListMarker.MARKERS[i];
						nextMarkerIndex = markerIndex;
					}
				}
				
				boolean validText = true;
				// Only an empty piece before a leading token is dropped; PLAIN is never a next
				// marker, so empty pieces between adjacent tokens are kept. For "Intro\\d a\\d b"
				// the pieces are "Intro" with PLAIN, then " a" and " b" with NUMBER_OPEN.
				if (remainder != null && nextMarkerIndex == 0 && previousMarker.equals(ListMarker.PLAIN))
					validText = false;
				
				if (validText) {
					lineList.add(remainder.substring(0, Math.min(nextMarkerIndex, remainder.length())));
					markerList.add(previousMarker);
				}
				
				if (nextMarkerIndex != Integer.MAX_VALUE) {
					remainder = remainder.substring(nextMarkerIndex + nextMarker.token.length());
					previousMarker = nextMarker;
				}
				else remainder = null;
			}
			
			if (!lineList.isEmpty()) {
				Iterator<String> lineIterator = lineList.iterator();
				Iterator<ListMarker> markerIterator = markerList.iterator();
				markedupLines = new Object[lineList.size()][2];
				
				int j = 0;
				while (lineIterator.hasNext() && markerIterator.hasNext()) {
					markedupLines[j][0] = lineIterator.next();
					markedupLines[j][1] = markerIterator.next();
					j++;
				}
			}
		}
		
		if (markedupLines == null) {
			Logger.log("Broke inputted string failed");
			return null;
		}
		
		// The view width minus horizontal padding and the scroll bar width.
		int maxLineWidth = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight() - ViewConfiguration.get(context).getScaledScrollBarSize();
		int xMargin = textView.getPaddingLeft();
		int yMargin = textView.getPaddingTop();
		
		// Line height from the font's top metric, which is negative, and its bottom metric; yExtra
		// adds the descent once after each piece's last row.
		int yIncrement = 0 - textView.getPaint().getFontMetricsInt().top + textView.getPaint().getFontMetricsInt().bottom;
		int yExtra = textView.getPaint().getFontMetricsInt().descent;
		
		StringBuffer stringBuffer = null;
		ArrayList<TextBlock> textList = new ArrayList<TextBlock>(32);
		
		for (int i = 0, j = markedupLines.length; i < j; i++) {
			stringBuffer = new StringBuffer((String) markedupLines[i][0]);
			ListMarker thisNextMarker = (ListMarker) markedupLines[i][1];
			
			Rect rect = new Rect();
			
			boolean isHeading = false;
			if (thisNextMarker.kind == 4 || thisNextMarker.kind == 6)
				isHeading = true;
			
			// Heading markers are skipped when skipHeadings is set
			if (!skipHeadings || !isHeading) {
				String prefixText = null;
				if (thisNextMarker.kind == 5) {
					prefixText = String.format(thisNextMarker.prefix, markerLevel);
					markerLevel++;
				}
				else
					prefixText = thisNextMarker.prefix;
				
				boolean plainText = false;
				if (thisNextMarker.kind == 1 || thisNextMarker.kind == 3)
					plainText = true;
				
				int prefixWidth = 0;
				// The prefix is measured for the hanging indent of wrapped rows and inserted
				// before findBreaks runs, so the break offsets include it.
				if (prefixText != null) {
					float[] charWidths = new float[prefixText.length()];
					textView.getPaint().getTextWidths(prefixText, charWidths);
					for (int k = prefixText.length()-1; k >= 0; k--)
						prefixWidth += charWidths[k];
					stringBuffer.insert(0, prefixText);
				}
				
				// findBreaks edits stringBuffer, so the text is taken and measured only after this
				// call.
				int[] breaks = findBreaks(stringBuffer);

				int textLength = stringBuffer.length();
				String text = String.valueOf(stringBuffer);
				textView.getPaint().getTextBounds(text, 0, textLength, rect);
				
				// A piece wider than the line is cut into rows, where k scans the characters and
				// mark is the start of the current row.
				if (rect.width() > maxLineWidth) {
					int k = 0;
					int mark = 0;
					boolean lightColor = false;
					float width = 0;
					float[] chars = new float[textLength];
					textView.getPaint().getTextWidths(text, chars);
					while (k < textLength) {
						// Rows after the first are indented by prefixWidth, so that width counts
						// against the limit.
						float lineWidth = width + chars[k] + (mark == 0 ? 0 : prefixWidth);
						int pos;
						if (!(lineWidth >= maxLineWidth) && k != (textLength-1)) {
							width += chars[k];
							pos = mark;
						}
						else {
							String part = null;
							// On overflow the row ends at k, or at k - 1 when k already goes past
							// the limit, and BreakRule.findBreak picks the real break between mark
							// + 1 and that position.
							if (((mark == 0 ? 0 : prefixWidth) + (width + chars[k])) >= maxLineWidth) {
								BreakRule rule = new BreakRule();
								pos = k;
								if (lineWidth > maxLineWidth)
									pos -= 1;
								int lineMark = BreakRule.findBreak(stringBuffer, mark+1, pos, rule);
								if (lineMark < 0) {
									part = stringBuffer.substring(mark);
									width = 0;
								}
								else {
									part = stringBuffer.substring(mark, lineMark);
									width = 0;
									
									// The characters after the break up to k were already scanned,
									// so their widths start the next row.
									for (int l = lineMark + 1; l <= k; l++) {
										width += chars[l];
									}
									
									pos = lineMark;
								}
							}
							else {
								// The last character was reached without overflow, so the rest of
								// the piece becomes one row.
								part = stringBuffer.substring(mark);
								width = 0;
								pos = textLength;
							}
							
							// x adds the hanging indent for continuation rows and moves right past
							// any negative left bound. y moves the baseline down by the negative
							// top bound so the glyph tops sit at yMargin.
							TextBlock block = TextBlock.createBlock(part,
									(new Point(xMargin + (mark == 0 ? 0 : prefixWidth) - (rect.left < 0 ? rect.left : 0),
											yMargin - (rect.top < 0 ? rect.top : 0))),
											textView.getPaint(), sliceBreaks(breaks, mark, pos), lightColor, plainText);
							
							textList.add(block);
							yMargin += yIncrement + (k == (textLength-1) ? yExtra : 0);
							// The stored flag equals this row's last segment color, so the next
							// row starts in that color and a segment cut by a wrap keeps its
							// color.
							lightColor = block.alternate;
							// On the last character, continue from the break point if it lies before it
							if (k == (textLength-1) && pos >= 0 && pos < k) {
								k = pos;
							}
						}
						
						k++;
						// mark moves only when a row was emitted, since pos equals mark otherwise.
						mark = pos;
					}
				}
				else {
					// A piece that fits becomes a single block that starts in the default color.
					textList.add(TextBlock.createBlock(
							String.valueOf(stringBuffer),
							(new Point(xMargin - (rect.left < 0 ? rect.left : 0),
									yMargin - (rect.top < 0 ? rect.top : 0))),
									textView.getPaint(), 
									breaks,
									false, plainText));
					
					yMargin += yIncrement + yExtra;
				}
			}
		}
		
		// Blocks come out in top-to-bottom order, each with its own y.
		return textList.toArray(new TextBlock[textList.size()]);
	}

}

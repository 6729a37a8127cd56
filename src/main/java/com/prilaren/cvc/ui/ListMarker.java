/*
 * Fixed table of list markup tokens that TextBlock.layoutLines looks for in text. Each marker
 * carries its token, an optional line prefix, a kind code and a line break flag. New markers come
 * only from the private constructor, so markers compare by identity.
 */
package com.prilaren.cvc.ui;

public class ListMarker {

	/**
	 * Paired with text that comes before any token. It has no token, no prefix and kind 0, and it
	 * is not in MARKERS, so it is never chosen as a next marker.
	 */
	static final ListMarker PLAIN = new ListMarker(null, null, 0, true);
	
	private ListMarker(String token, String prefix, int kind, boolean lineBreak) {
		this.token = token;
		this.prefix = prefix;
		this.kind = kind;
		this.lineBreak = lineBreak;
	}
	
	private static final ListMarker NEWLINE = new ListMarker("\n", null, 0, true);
	private static final ListMarker NEWLINE_CLOSE = new ListMarker("/n", null, 0, true);
	private static final ListMarker NEWLINE_DIGIT = new ListMarker("\nd", null, 1, true);
	private static final ListMarker NEWLINE_DIGIT_CLOSE = new ListMarker("/nd", null, 1, true);
	private static final ListMarker DASH_OPEN = new ListMarker("\\s", "-  ", 2, false);
	private static final ListMarker DASH_CLOSE = new ListMarker("/s", "-  ", 2, false);
	private static final ListMarker DASH_DIGIT_OPEN = new ListMarker("\\sd", "-  ", 3, false);
	private static final ListMarker DASH_DIGIT_CLOSE = new ListMarker("/sd", "-  ", 3, false);
	private static final ListMarker HEADING_DASH_OPEN = new ListMarker("\\hs", "-  ", 4, false);
	private static final ListMarker HEADING_DASH_CLOSE = new ListMarker("/hs", "-  ", 4, false);
	/**
	 * Kind 5 prefixes are format strings filled with a running item number, so item 1 shows "01.
	 * ".
	 */
	private static final ListMarker NUMBER_OPEN = new ListMarker("\\d", "%02d.  ", 5, false);
	private static final ListMarker NUMBER_CLOSE = new ListMarker("/d", "%02d.  ", 5, false);
	private static final ListMarker HEADING_NUMBER_OPEN = new ListMarker("\\hd", "%02d.  ", 6, false);
	private static final ListMarker HEADING_NUMBER_CLOSE = new ListMarker("/hd", "%02d.  ", 6, false);
	
	/**
	 * layoutLines scans this array from the end and keeps the later entry on a tie. For this
	 * reason a token that extends a shorter one, such as "\\sd" after "\\s" or "/nd" after "/n",
	 * must stay after it.
	 */
	protected static final ListMarker[] MARKERS = new ListMarker[] {
			NEWLINE, NEWLINE_CLOSE, NEWLINE_DIGIT, NEWLINE_DIGIT_CLOSE,
			DASH_OPEN, DASH_CLOSE, DASH_DIGIT_OPEN, DASH_DIGIT_CLOSE,
			HEADING_DASH_OPEN, HEADING_DASH_CLOSE, NUMBER_OPEN, NUMBER_CLOSE,
			HEADING_NUMBER_OPEN, HEADING_NUMBER_CLOSE
	};
	
	protected String token = null;
	protected String prefix = null;
	/**
	 * Kinds 4 and 6 are headings and 5 is numbered; layoutLines draws kinds 1 and 3 in the
	 * alternate colors.
	 */
	protected int kind = 0;
	/**
	 * True only for the kind 0 and 1 markers.
	 */
	protected boolean lineBreak = false;	
}

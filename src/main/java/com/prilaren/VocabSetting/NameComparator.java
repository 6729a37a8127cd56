/*
 * Orders entries by prefix and also matches them against raw char arrays, so one class serves as
 * both Comparable and Comparator. An entry whose text is null or empty sorts before one with text,
 * and two entries of the same kind compare by prefix.
 */
package com.prilaren.VocabSetting;

import java.util.Comparator;

class NameComparator implements Comparable, Comparator
{
	private String prefix = null;
	String text = null;

	NameComparator(String prefix, String text)
	{
		this.prefix = prefix;
		// An empty text is stored as null, so later checks only need a null test.
		if (text != null && text.length() > 0) {
			this.text = text;
		} else {
			this.text = null;
		}
	}

	public int compareTo(Object other)
	{
		int compareResult = 0;
		if (other == null) {
			compareResult = 1;
		}
		else if ((other instanceof NameComparator)) {
			NameComparator nc = (NameComparator) other;

			if (this.text != null) {
				if (nc.text != null)
					compareResult = this.prefix.compareTo(nc.prefix);
				else
					compareResult = 1;
			}
		    else if (nc.text != null) {
		    	compareResult = -1;
		    } else {
		    	compareResult = this.prefix.compareTo(nc.prefix);
		    }
		}
		else if ((other instanceof char[])) {
			// An entry without text sorts before every char array.
			if (this.text == null) {
				compareResult = -1;
			} else {
				String s = new String((char[]) other);
				if (s.startsWith(this.prefix)) {
					// A string that starts with the prefix counts as equal unless a digit follows
					// it: prefix "P" matches "P" and "Px", but "P1" falls through to plain string
					// order.
					if ((s.length() <= this.prefix.length()) || (!Character.isDigit(s.charAt(this.prefix.length())))) {
						compareResult = 0;
					} else {
						compareResult = this.prefix.compareTo(s);
					}
				} else {
					compareResult = this.prefix.compareTo(s);
				}
			}
		}
		else {
			// Any other non-null type raises ClassCastException.
			throw new ClassCastException(String.format("Unable to translates %s to compatable type", other.getClass().toString()));
		}

		return compareResult;
	}

	public int compare(Object o1, Object o2)
	{
		// Delegates to whichever argument is a NameComparator and negates the result when that
		// argument is the second; when neither argument is one, the result stays -1.
		int compareResult = -1;
		if ((o1 != null) && ((o1 instanceof NameComparator))) {
			NameComparator nc = (NameComparator) o1;
			compareResult = nc.compareTo(o2);
		} else if ((o2 != null) && ((o2 instanceof NameComparator))) {
			NameComparator nc = (NameComparator) o2;
			compareResult = nc.compareTo(o1) * -1;
		}

		return compareResult;
	} 
}

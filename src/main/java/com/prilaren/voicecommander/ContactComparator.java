package com.prilaren.voicecommander;

import com.prilaren.cvc.ui.VCContact;

import java.util.Comparator;

/**
 * Names containing the keyword sort before the rest, shorter names first; all other pairs compare
 * equal. setKeyword must be called first.
 */
final class ContactComparator implements Comparator
{

	String keyword;

	@Override
	public int compare(Object obj, Object obj1)
	{
		VCContact vccontact = (VCContact) obj;
		VCContact vccontact1 = (VCContact) obj1;
		String s = vccontact.getName().toLowerCase();
		String s1 = vccontact1.getName().toLowerCase();

		if (s.indexOf(keyword) != -1 || s1.indexOf(keyword) != -1)
		{
			if (s.indexOf(keyword) >= 0 && s1.indexOf(keyword) == -1)
				return -1;
			if (s.indexOf(keyword) == -1 && s1.indexOf(keyword) >= 0)
				return 1;
			// Example with keyword "an": "Ann" against "Joanna" gives 3 - 6 = -3, so "Ann" comes
			// first.
			if (s.indexOf(keyword) >= 0 && s1.indexOf(keyword) >= 0)
				return s.length() - s1.length();
		}

		return 0;
	}

	public void setKeyword(String s)
	{
		keyword = s.toLowerCase();
	}
}

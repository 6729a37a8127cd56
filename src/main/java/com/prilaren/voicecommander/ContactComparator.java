/*
 * Orders contacts so those whose lower-cased name contains the keyword come first, with shorter
 * matching names ahead of longer ones; every other pair compares equal.
 */
package com.prilaren.voicecommander;

import com.prilaren.cvc.ui.VCContact;

import java.util.Comparator;

final class ContactComparator implements Comparator
{

	String keyword;

	@Override
	public int compare(Object first, Object second)
	{
		VCContact firstContact = (VCContact) first;
		VCContact secondContact = (VCContact) second;
		String firstName = firstContact.getName().toLowerCase();
		String secondName = secondContact.getName().toLowerCase();

		// setKeyword must run before any compare, because indexOf needs a non-null keyword.
		if (firstName.indexOf(keyword) != -1 || secondName.indexOf(keyword) != -1)
		{
			if (firstName.indexOf(keyword) >= 0 && secondName.indexOf(keyword) == -1)
				return -1;
			if (firstName.indexOf(keyword) == -1 && secondName.indexOf(keyword) >= 0)
				return 1;
			if (firstName.indexOf(keyword) >= 0 && secondName.indexOf(keyword) >= 0)
				return firstName.length() - secondName.length();
		}

		return 0;
	}

	public void setKeyword(String keyword)
	{
		// Lower-cased here because compare lower-cases the names, so matching ignores case.
		this.keyword = keyword.toLowerCase();
	}
}

/*
 * Holds the candidates of one recognition result in three lists: contacts, their phone numbers and
 * other search objects. It also keeps a per-position marked flag for the first 64 positions and
 * the indexes of the first contact with one number and the first with several. Adding items sets
 * the flags and indexes. The select methods collapse a list to the chosen item at index 0, and
 * sortByName reorders contacts by keyword while carrying the flags along. getBestNumber reads the
 * first-index fields to pick a number.
 */
package com.prilaren.voicecommander;

import com.prilaren.cvc.config2.SearchState;
import com.prilaren.cvc.ui.VCContact;
import com.prilaren.cvc.ui.VCPhoneNumber;

import java.util.ArrayList;
import java.util.Arrays;

final class PlayItemList
{
	private int contactCount = 0;  // # of items, each with no phone number
	/**
	 * Index of the first contact with more than one phone number, or -1 when there is none.
	 */
	private int firstMultiContact = -1;
	/**
	 * Index of the first contact with exactly one phone number, or -1 when there is none.
	 */
	private int firstPrimaryContact = -1;
	private ArrayList contacts = new ArrayList();  // items are VCContact
	private ArrayList phoneNumbers = new ArrayList();  // items are VCPhoneNumber
	private ArrayList objects = new ArrayList();  // items are SearchState
	/**
	 * Only positions 0 to 63 are tracked; isMarked reports any other position as unmarked.
	 */
	private boolean[] marked = new boolean[64];

	/**
	 * Suffix on a name or alias that flags the item as marked. addContact strips it from the
	 * contact name.
	 */
	private final static String MARK = "\t#%^?+\t";
	private final static int MARK_LENGTH = MARK.length();

	public PlayItemList()
	{
		Arrays.fill(marked, false);
	}

	public void addContact(VCContact obj)
	{
		String name;
		// Taken before the add, so i is the new contact's index.
		int i = contacts.size();
		if (obj != null)
			name = obj.getName();
		else
			name = null;
		contacts.add(obj);

		int cc = obj.getPhoneNumberCount();
		if (cc == 0)
		{
			contactCount++;
		}
		else
		{
			if (cc == 1 && firstPrimaryContact == -1)
				firstPrimaryContact = contacts.size() - 1;
			if (cc > 1 && firstMultiContact == -1)
				firstMultiContact = contacts.size() - 1;
		}

		if (i < 64)
		{
			// Example: a name ending in MARK gets its last MARK_LENGTH characters removed, and
			// position i is flagged.
			if (name != null && name.endsWith(MARK))
			{
				obj.setName(name.substring(0, name.length() - MARK_LENGTH));
				marked[i] = true;
			}
			else
			{
				marked[i] = false;
			}
		}
	}

	public void addObject(SearchState obj, String alias)
	{
		int i = objects.size();

		// Only these five bufferSize values are accepted. Any other throws, and the object is not
		// added.
		if (obj.bufferSize == 2
				|| obj.bufferSize == 4
				|| obj.bufferSize == 8
				|| obj.bufferSize == 16
				|| obj.bufferSize == 32)
		{
			objects.add(obj);
		}
		else
		{
			throw new IllegalArgumentException("Invalid object type");
		}
		if (i < 64)
		{
			// Shares the marked array with addContact, so index i here overwrites a contact's flag
			// at the same position. The alias is not stripped.
			marked[i] = (alias != null && alias.endsWith(MARK));
		}
	}

	public void addPhoneNumber(VCPhoneNumber obj)
	{
		phoneNumbers.add(obj);
	}

	public void clear()
	{
		contactCount = 0;
		firstMultiContact = -1;
		firstPrimaryContact = -1;
		contacts.clear();
		phoneNumbers.clear();
		objects.clear();
		Arrays.fill(marked, false);
	}

	public boolean isMarked(int pos)
	{
		return (pos >= 0 && pos < 64 ? marked[pos] : false);
	}

	public VCContact getContact(int pos)
	{
		return (pos >= 0 && pos < contacts.size() ? (VCContact) contacts.get(pos) : null);
	}

	public int getContactCount()
	{
		return contacts.size();
	}

	/**
	 * Keeps only the chosen contact, moved to index 0, and recomputes the first-index fields from
	 * its phone count. contactCount is left unchanged.
	 */
	public boolean selectContact(int pos)
	{
		boolean result = false;

		if (pos >= 0 && pos < contacts.size())
		{
			int cc = ((VCContact) contacts.get(pos)).getPhoneNumberCount();
			firstPrimaryContact = (cc == 1 ? 0 : -1);
			firstMultiContact = (cc > 1 ? 0 : -1);

			contacts.set(0, contacts.get(pos));
			((VCContact) contacts.get(0)).setContactType(0);
			// Removes from the end so that no element shifts during the loop.
			for (cc = contacts.size() - 1; cc > 0; cc--)
			{
				contacts.remove(cc);
			}
			// The removals do not touch marked, so isMarked(pos) still reads the chosen contact's
			// flag.
			this.marked[0] = isMarked(pos);
			result = true;
		}

		return result;
	}

	/**
	 * Get the best number for single number call or SMS.
	 * 
	 * @param type Phone number type.
	 * @param dest Phone number.
	 * @return Count of the best number, or Integer.MAX_VALUE if there is none.
	 */
	public int getBestNumber(int[] type, String[] dest)
	{
		VCContact contact = null;

		// Prefers the first single-number contact, then the first multi-number one, and uses that
		// contact's phone number 0. type must have at least one slot.
		if (firstPrimaryContact != -1)
		{
			contact = (VCContact) contacts.get(firstPrimaryContact);
		}
		else if (firstMultiContact != -1)
		{
			contact = (VCContact) contacts.get(firstMultiContact);
		}
		if (contact != null)
		{
			VCPhoneNumber pn = contact.getPhoneNumber(0);
			if (pn != null)
			{
				int count = pn.getValue();
				type[0] = pn.getType();
				if (dest != null && dest.length > 0)
					dest[0] = pn.getNumber();
				return count;
			}
		}

		return Integer.MAX_VALUE;
	}

	public SearchState getObject(int idx)
	{
		return (SearchState) objects.get(idx);
	}

	public int getObjectCount()
	{
		return objects.size();
	}

	public boolean selectObject(int pos)
	{
		boolean result = false;

		int cc = objects.size();
		if (pos >= 0 && pos < cc)
		{
			objects.set(0, objects.get(pos));
			// Starts at the last index, cc - 1, and removes down to index 1.
			for (cc--; cc > 0; cc--)
			{
				objects.remove(cc);
			}
			this.marked[0] = isMarked(pos);
			result = true;
		}

		return result;
	}

	public VCPhoneNumber getPhoneNumber(int idx)
	{
		return (VCPhoneNumber) phoneNumbers.get(idx);
	}

	public int getPhoneNumberCount()
	{
		return phoneNumbers.size();
	}

	public boolean selectPhoneNumber(int pos)
	{
		boolean result = false;

		if (pos >= 0 && pos < phoneNumbers.size())
		{
			phoneNumbers.set(0, phoneNumbers.get(pos));
			for (int cc = phoneNumbers.size() - 1; cc > 0; cc--)
			{
				phoneNumbers.remove(cc);
			}
			result = true;
		}

		return result;
	}

	public void sortByName(String keyword)
	{
		VCContact[] sorted = (VCContact[])contacts.toArray(new VCContact[contacts.size()]);
		ArrayList unsorted = new ArrayList(contacts);
		// Cloned before marked is overwritten below, so old flags can still be looked up by old
		// position.
		boolean[] unsortedMarked = marked.clone();
		ContactComparator comparator = new ContactComparator();
		comparator.setKeyword(keyword);
		// Arrays.sort on objects is stable, so contacts the comparator ranks equal keep their
		// order. The first-index fields and the marks follow the contacts to their new positions.
		Arrays.sort(sorted, comparator);

		contacts.clear();
		firstMultiContact = -1;
		firstPrimaryContact = -1;
		for (int i = 0; i < sorted.length; i++)
		{
			contacts.add(sorted[i]);
			int n = sorted[i].getPhoneNumberCount();
			if (n == 1 && firstPrimaryContact == -1)
				firstPrimaryContact = i;
			if (n > 1 && firstMultiContact == -1)
				firstMultiContact = i;
			if (i < 64)
			{
				// Finds the contact's old position by equals, taking the first match. Example with
				// keyword "an": Bob, Joanne, Ann become Ann, Joanne, Bob, and each flag moves with
				// its contact.
				int j = unsorted.indexOf(sorted[i]);
				marked[i] = (j < 64 && unsortedMarked[j]);
			}
		}
	}
}

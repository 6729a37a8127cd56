package com.prilaren.utility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Reads and writes a UTF-16 ini file made of "[section]" lines and "key=value" lines.<br>
 * Lines starting with ';' are skipped; values may hold \\, \t, \n, \f and &#92;uxxxx escapes.<br>
 * ex:
 * 
 * <pre>
 * [section]
 * cver=        0x55 0x52 0x53 0x50
 * video0=      480  360
 * </pre>
 */
public class IniFile
{

	/**
	 * Maps each section name to its own key/value map; the "" section holds keys that appear
	 * before any header.
	 */
	protected HashMap sections = new HashMap(); // <SectionName, HashMap<Key, Value>>
	protected long lastModified = 0;
	protected String filePath = "";
	
	public IniFile() {
	}
	
	public IniFile(String filePath){
		load(filePath);
	}


	/**
	 * Empties every section map, then the table, and resets path and timestamp. Both load and a
	 * vanished file start from this state; a vanished file keeps its path.
	 */
	public final void clear()
	{
		synchronized (this)
		{
			for (Iterator itSection = sections.keySet().iterator(); itSection.hasNext();)
				((HashMap) sections.get(itSection.next())).clear();
			sections.clear();
			filePath = "";
			lastModified = 0;
		}
	}

	/**
	 * Replaces all content with the file's. Returns false if the file is missing or reading
	 * throws. filePath is set only on success, but sections parsed before an error stay in memory.
	 */
	public final boolean load(String filePath)
	{
		clear();

		synchronized (this)
		{
			boolean isSuccess = false;
			BufferedReader input = null;
			try
			{
				File f = new File(filePath);
				if (!f.exists())
				{
					Logger.error("File not existed: %s", filePath);
					return false;
				}

				// Taken before reading so reloadIfChanged compares against the file as it was
				// opened.
				lastModified = f.lastModified();

				// ==================================
				// build HashMap structure:
				// sections -> key -> value
				// ==================================
				input = new BufferedReader(
						new InputStreamReader(new FileInputStream(f),
								Charset.forName("UTF-16"))
						, 8192);

				String line;
				HashMap currentSection = new HashMap();
				sections.put("", currentSection); // "" key for no category

				String currentName = null;

				while ((line = input.readLine()) != null)
				{
					// skip empty lines and comment lines
					if(line.length()==0){
						continue;
					}else if (line.charAt(0) == ';')
					{
						continue;
					}

					// No trimming is done, so "[a] " is not a header, and having no '=' it is
					// dropped.
					if (line.charAt(0) == '[' && line.charAt(line.length() - 1) == ']')
					{
						// report a previous section that got no keys
						if (currentSection.isEmpty())
							Logger.info("\"%s\" section without key", currentName);

						// upgrade pointer to a new section
						currentName = line.substring(1, line.length() - 1);
						currentSection = new HashMap();
						// A repeated section name replaces the earlier map, so keys from the first
						// occurrence are lost.
						sections.put(currentName, currentSection);
						continue;
					}

					int equalIndex = line.indexOf('=');
					// Lines without '=' or starting with '=' are ignored. Key and value keep their
					// spaces. A repeated key keeps the last value.
					if (equalIndex > 0)
					{
						String key = line.substring(0, equalIndex);
						String value = line.substring(equalIndex + 1, line.length());
						currentSection.put(key, unescape(value));
					}
				}// while
				// check the last section after the loop
				if (currentSection.isEmpty())
					Logger.info("\"%s\" section without key", currentName);

				isSuccess = true;
			} catch (Exception e)
			{
				Logger.error("Load file fail: %s", e, filePath);
			} finally
			{
				if (input != null)
					try
					{
						input.close();
					} catch (IOException e)
					{
						Logger.error("SetIniFile() failed during close ", e);
					}
			}
			if (isSuccess)
			{
				this.filePath = filePath; 
				if (sections.isEmpty())
					Logger.warn("Section list is empty");
			}
			return isSuccess;
		}
	}

	/**
	 * A null section means the "" section. Returns defaultValue when the section or key is absent.
	 * With reload, the file is re-read first if its timestamp changed.
	 */
	public final String getString(String section, String key, String defaultValue, boolean reload)
	{
		if (reload)
			reloadIfChanged();

		synchronized (this)
		{
			if (section == null)
				section = "";

			if (sections.isEmpty())
				Logger.warn("Section pool is empty");

			HashMap secKeys = (HashMap) (sections.get(section));
			if (secKeys == null)
			{
				Logger.debug("Section not found: \"%s\", %d section in list", section, sections.size());
			} else
			{
				if (secKeys.isEmpty())
					Logger.debug("Key pool is empty: \"%s\"", section);

				String key_value = (String) secKeys.get(key);
				if (key_value == null)
				{
					Logger.debug("Key not found: \"%s\", %d keys in section", key, secKeys.size());
				} else
				{
					defaultValue = key_value;
				}
			}// secKeys
		}
		return defaultValue;
	}

	/**
	 * Integer.valueOf does not trim, so a value of "  480" or "480  360" is logged and
	 * defaultValue is returned.
	 */
	public final int getInt(String section, String key, int defaultValue, boolean reload)
	{
		String value = getString(section, key, String.valueOf(defaultValue), reload);
		int defaultInt = defaultValue;
		try
		{
			defaultInt = Integer.valueOf(value);
		}
		catch (NumberFormatException e)
		{
			Logger.error("IniProfile", e.getMessage());
		}
		return defaultInt;
	}

	/**
	 * Set one property in the INI file. Write your changes to the INI file
	 * 
	 * @param sectionName
	 * @param propertyName
	 * @param propertyValue
	 */
	public final void setString(String sectionName, String propertyName, String propertyValue)
	{
		// Picks up changes made on disk first so the rewrite keeps them.
		reloadIfChanged();

		synchronized (this)
		{
			if (sectionName == null)
				sectionName = "";
			HashMap section = (HashMap) sections.get(sectionName);
			if (section == null)
			{
				section = new HashMap();
				sections.put(sectionName, section);
			}

			if (section.get(propertyName) != null)
			{
				section.remove(propertyName);
			}
			// Stored as given; the write below escapes it and the next load unescapes it, so the
			// value comes back as set.
			section.put(propertyName, propertyValue);

			BufferedWriter output = null;
			try
			{
				// The whole file is rewritten from memory. Order follows HashMap iteration, and
				// ';' lines and blank lines from the old file are not kept.
				File dataFile = new File(filePath);
				output = new BufferedWriter(
						new OutputStreamWriter(new FileOutputStream(dataFile),
								Charset.forName("UTF-16"))
						, 8192);
				HashMap valuesMap;
				String propValue;
				String propName;

				valuesMap = (HashMap) sections.get("");

				Iterator itRootKey = valuesMap.keySet().iterator();
				if (itRootKey.hasNext())
				{
					while (itRootKey.hasNext())
					{
						propName = (String) itRootKey.next(); // get next property name
						propValue = (String) valuesMap.get(propName);

						// Empty key names are never written.
						if (propName.length() > 0)
						{ // write line to output file
							output.write(propName);
							output.write("=");
							output.write(escape(propValue));
							output.newLine();
						}
					}// while
					// write the newline after one category.
					output.newLine();
				}

				// =============================
				// Write the named sections
				// =============================
				for (Iterator itSection = sections.keySet().iterator(); itSection.hasNext();)
				{
					propName = (String) itSection.next(); // find next section

					// The "" section was already written above, before any header.
					if (propName.length() == 0)
						continue;

					output.write("[");
					output.write(propName);
					output.write("]");
					output.newLine();

					valuesMap = (HashMap) sections.get(propName);

					for (Iterator itKey = valuesMap.keySet().iterator(); itKey.hasNext();)
					{
						propName = (String) itKey.next(); // get next property name
						propValue = (String) valuesMap.get(propName);

						if (propName.length() > 0)
						{ // write line to output file
							output.write(propName);
							output.write("=");
							output.write(escape(propValue));
							output.newLine();
						}
					}// while
					// write the newline after one category.
					output.newLine();
				}
			} catch (IOException ex)
			{
				Logger.error("IniProfile", ex.toString());
			} finally
			{
				if (output != null)
					try
					{
						output.flush();
						output.close();
					} catch (IOException e)
					{
						Logger.error("IniProfile", "SetIniFile() failed during close " + e);
					}
			}
			// Records the timestamp of this write so the next reloadIfChanged does not reload our
			// own output.
			lastModified = new File(filePath).lastModified();
		}
	}

	public final String getFilePath()
	{
		return filePath;
	}

	/**
	 * Takes no lock itself; load and clear synchronize internally.
	 */
	private void reloadIfChanged()
	{
		// ============
		// Reload when the file changed on disk, clear when it is gone.
		// ============
		File file = new File(filePath);
		if (file.exists())
		{
			if (lastModified != file.lastModified())
				load(filePath);
		} else
		{
			Logger.warn("File not found: \"%s\"", filePath);
			// The path stays, so that setString writes the file again.
			String path = filePath;
			clear();
			filePath = path;
		}
	}

	/**
	 * <p>
	 * Converts encoded &#92;uxxxx to unicode chars
	 * and changes special saved chars to their original forms
	 * </p>
	 * 
	 * @param theString
	 *            encode string.
	 * @return
	 *         normal string.
	 */
	private static String unescape(String theString)
	{
		int len = theString.length();
		StringBuilder outBuffer = new StringBuilder(len);

		for (int x = 0; x < len;)
		{
			char aChar = theString.charAt(x++);
			if (aChar == '\\')
			{
				// A backslash that ends the value is kept as it is.
				aChar = x < len ? theString.charAt(x++) : '\\';
				if (aChar == 'u')
				{
					// Read the xxxx
					int value = 0;
					try
					{
						// Exactly four hex digits are required; fewer or non-hex ones raise
						// IllegalArgumentException.
						value = Integer.parseInt(theString.substring(x, x + 4), 16);
						aChar = (char) value;
					} catch (RuntimeException e)
					{
						throw new IllegalArgumentException("Malformed \\uxxxx encoding.");
					}
					x += 4;
				} else
				{
					String escapeChars = "\\tnf";
					int index = escapeChars.indexOf(aChar);
					if (index >= 0)
					{
						aChar = "\\\t\n\f".charAt(index);
					}
				}
			}
			outBuffer.append(aChar);
		}
		return outBuffer.toString();
	}

	/**
	 * The reverse of unescape: backslashes, tabs, line breaks and form feeds become escapes, so a
	 * value stays on its line.
	 */
	private static String escape(String theString)
	{
		StringBuilder outBuffer = new StringBuilder(theString.length());
		for (int x = 0; x < theString.length(); x++)
		{
			char aChar = theString.charAt(x);
			int index = "\\\t\n\f".indexOf(aChar);
			if (index >= 0)
				outBuffer.append('\\').append("\\tnf".charAt(index));
			else if (aChar == '\r')
				outBuffer.append("\\u000d");
			else
				outBuffer.append(aChar);
		}
		return outBuffer.toString();
	}

}

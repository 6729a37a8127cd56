/*
 * Builds the text prompts for call, contact, digit-dial, music, time and SMS flows from keys in
 * the "VCStaticPrompt" section of StaticConfig. joinPrompts does most of the work: it looks up a
 * front key and a back key and places a dynamic part, such as a name or number, between them.
 * Several builders add the "IDS_CONFIRM_OR_CANCEL" text on a new line. getLegalDigitLengths reads
 * the "DigitDial" section of a DynamicConfig that is created on first use.
 */
package com.prilaren.voicecommander;

import com.prilaren.cvc.config2.DynamicConfig;
import com.prilaren.cvc.config2.StaticConfig;
import com.prilaren.cvc.ui.VCContact;
import com.prilaren.cvc.ui.VCPhoneNumber;
import com.prilaren.engine.VCUtil;

public final class PromptStrings
{
	final VoiceCommanderActivity activity;
	/**
	 * Stays null until the first getLegalDigitLengths call creates it.
	 */
	private DynamicConfig settings;
	
	public PromptStrings(VoiceCommanderActivity activity)
	{
		this.activity = activity;
		settings = null;
	}   
    
    /*****************************************************************************
     * Private Methods
     ******************************************************************************/
    String lookupPrompt(String section, String keyword)
    {
        StaticConfig iniFile;
        
        // Uses the same VCUtil.class lock that guards the DynamicConfig creation.
        synchronized(VCUtil.class)
        {
        	iniFile = StaticConfig.getInstance(activity);
        }
        
        // The instance is only checked for null, since getString is static. A missing key yields
        // the "" default, and the callers treat "" as no text.
        return iniFile != null ? StaticConfig.getString(section, keyword, "") : "";
    }

    /**
     * Empty parts are left out together with their separator, so no leading, trailing or doubled
     * spaces appear. Example: front text "A", name "Bob", back text "" gives "A Bob". A null key
     * skips its lookup.
     */
    String joinPrompts(String szStaticPrompt1, String szRulePrompt, String szStaticPrompt2)
    {
        StringBuffer sbPrompt = new StringBuffer();
        
        if (szStaticPrompt1 != null)
        {
            String tmpStr = lookupPrompt("VCStaticPrompt", szStaticPrompt1);
            if (tmpStr.length() > 0)
                sbPrompt.append(tmpStr);
        }
        
        if (szRulePrompt != null && szRulePrompt.length() > 0)
        {
            if (sbPrompt.length() > 0)
                sbPrompt.append(" ");
            
            sbPrompt.append(szRulePrompt);
        }
        
        if (szStaticPrompt2 != null)
        {
        	String tmpStr = lookupPrompt("VCStaticPrompt", szStaticPrompt2);
            if (tmpStr.length() > 0)
            {
                if (sbPrompt.length() > 0)
                    sbPrompt.append(" ");
                
                sbPrompt.append(tmpStr);
            }
        }
        
        return sbPrompt.toString();
    }
    
    /**
     * Returns null when NoConstraint is 1 or when no length is positive. Otherwise it returns the
     * positive values of LegalDigitLength1..4 in key order, counting them in one pass and filling
     * the array in a second. Example: values 7, 0, 10, 0 give {7, 10}.
     */
    final byte[] getLegalDigitLengths()
    {
        final byte[] legalDigigLengthArry;

		if (settings == null)
        {
			synchronized(VCUtil.class)
			{
				settings = new DynamicConfig(activity);
			}
		}	
        
		if (settings.getInt("DigitDial", "NoConstraint") == 1)
        {
    		// If NoConstraint is turned on, then no limitation on digit length 
        	legalDigigLengthArry = null;
    	}
    	else
    	{
	        int prefIndex = 1;
			int legalDigitLengthNum = 0;
			while (prefIndex <= 4)
			{
				String prefToken = "LegalDigitLength" + prefIndex;
				if (settings.getInt("DigitDial", prefToken) > 0)
				{
					++legalDigitLengthNum;
				}
				++prefIndex;
			}
			
			if (legalDigitLengthNum != 0)
			{
				legalDigigLengthArry = new byte[legalDigitLengthNum];
				int index = 0;
				prefIndex = 1;
				while (prefIndex <= 4)
				{
					String prefToken = "LegalDigitLength" + prefIndex;
					int legalDigitLength = settings.getInt("DigitDial", prefToken);
					if (legalDigitLength > 0)
					{
						// The cast keeps only the low 8 bits, so a configured value above 127
						// comes out negative.
						legalDigigLengthArry[index++] = (byte) legalDigitLength;
					}
					++prefIndex;
				}
			}
			else
			{
				// No legal digit length configured
				legalDigigLengthArry = null;
			}
    	}
		
		return legalDigigLengthArry;
	}

	public final String buildCallPrompt(String szDstName, int iDiallistType)
	{
        String rPrompt;
        
        // Uses the same bit values as ContactPhoneCursor.getType: 1 home, 2 work, 4 mobile. Any
        // other value, including 8 and 16, falls back to the generic call keys.
        if (iDiallistType == 1)
        {
        	rPrompt = String.format("%s\n%s", 
                    joinPrompts("IDS_CALL_HOME_F", szDstName, "IDS_CALL_HOME_B"),
                    lookupPrompt("VCStaticPrompt", "IDS_CONFIRM_OR_CANCEL"));
        }
        else if (iDiallistType == 2)
        {
        	rPrompt = String.format("%s\n%s",
                    joinPrompts("IDS_CALL_WORK_F", szDstName, "IDS_CALL_WORK_B"),
                    lookupPrompt("VCStaticPrompt", "IDS_CONFIRM_OR_CANCEL"));
        }
        else if (iDiallistType == 4)
        {
        	rPrompt = String.format("%s\n%s",
                    joinPrompts("IDS_CALL_CELL_F", szDstName, "IDS_CALL_CELL_B"),
                    lookupPrompt("VCStaticPrompt", "IDS_CONFIRM_OR_CANCEL"));
        }
        else
        {
        	rPrompt = String.format("%s\n%s",
                    joinPrompts("IDS_CALL_F", szDstName, "IDS_CALL_B"),
                    lookupPrompt("VCStaticPrompt", "IDS_CONFIRM_OR_CANCEL"));
        }
		return rPrompt;
	}

	/**
	 * contactType is a mask of those bits. Any two or all three of home, work and mobile select a
	 * combined prompt without confirmation. A single type, or none, selects the generic prompt
	 * with confirmation. Example: 5 (home|mobile) uses the HC keys, while 4 uses
	 * IDS_CALL_F/IDS_CALL_B plus the confirmation line.
	 */
	public final String buildContactCallPrompt(String szDstName, int contactType, VCContact selectedContact)
	{
        String szOtherPhonesPrompt;
        
        boolean bShowConfirmation = false;
        
        boolean bHasHomeNum = (contactType & 1) != 0 ? true : false;
        boolean bHasWorkNum = (contactType & 2) != 0 ? true : false;
        boolean bHasMobileNum = (contactType & 4) != 0 ? true : false;
        boolean bHasOtherNum = (contactType & 8) != 0 ? true : false;
        boolean bHasCustomNum = (contactType & 0x10) != 0 ? true : false;
        
        // Confirmation is only asked when the contact has a single matching number type
        String szTemp = null;
        if (bHasHomeNum && bHasWorkNum && bHasMobileNum)
        {
        	szTemp = joinPrompts("IDS_CALL_HWC_F", szDstName, "IDS_CALL_HWC_B");
        	bShowConfirmation = false;
        }
        else if (bHasHomeNum && bHasWorkNum)
        {
        	szTemp = joinPrompts("IDS_CALL_HW_F", szDstName, "IDS_CALL_HW_B");
        	
        	bShowConfirmation = false;
        }
        else if (bHasHomeNum && bHasMobileNum)
        {
        	szTemp = joinPrompts("IDS_CALL_HC_F", szDstName, "IDS_CALL_HC_B");
        	
        	bShowConfirmation = false;
        }
        else if (bHasWorkNum && bHasMobileNum)
        {
        	szTemp = joinPrompts("IDS_CALL_WC_F", szDstName, "IDS_CALL_WC_B");
        	bShowConfirmation = false;
        }
        else
        {
        	szTemp = joinPrompts("IDS_CALL_F", szDstName, "IDS_CALL_B");
        	bShowConfirmation = true;
        }
        
        szOtherPhonesPrompt = "";
        if (bHasOtherNum)
        {
        	// Bit 8 starts the parenthesised extra list with the "other phones" and "other" texts.
        	szOtherPhonesPrompt = lookupPrompt("VCStaticPrompt", "IDS_OTHER_PHONES") + " "
                    + lookupPrompt("VCStaticPrompt", "IDS_OTHER");
        }

        if (selectedContact != null)
        {
        	if (bHasCustomNum == true)
            {
        		if (selectedContact != null)
                {
                    // Labels of custom-typed numbers (type 16) are appended, separated by the
                    // IDS_SEP_SYMBOL text and a space. This runs only when a contact is passed and
                    // bit 16 is set.
                    for(int i=0; i<selectedContact.getPhoneNumberCount(); i++)
                    {
                    	VCPhoneNumber pNode = selectedContact.getPhoneNumber(i);
                		if (pNode.getType() == 16)
                        {
            				if (szOtherPhonesPrompt.length() > 0)
            					szOtherPhonesPrompt += lookupPrompt("VCStaticPrompt", "IDS_SEP_SYMBOL") + " " + pNode.getLabel();
            				else
            					szOtherPhonesPrompt += pNode.getLabel();  
                        }                  
                    }
                }
            }
        }
        
        if (bShowConfirmation)
        {
            szTemp += "\n" + lookupPrompt("VCStaticPrompt", "IDS_CONFIRM_OR_CANCEL");
        }
        
        if (szOtherPhonesPrompt.length() > 0)
        {
            // The list joins the confirmation line when there is one and otherwise takes a new
            // line. Example: 12 (mobile|other) gives the generic prompt, a newline, the
            // confirmation text, then " (" + other text + ")".
            szTemp += (bShowConfirmation ? " (" : "\n(") + szOtherPhonesPrompt + ")";
        }
        
        return szTemp;
	}

	public final String buildNoNumberPrompt(String szDstName, int iCallTypeOption)
	{
        String szNoNumberPrompt = "";
        // Values other than 1, 2 and 4 return an empty string.
        if (iCallTypeOption == 1)
        {
            // No home number in contact info
            szNoNumberPrompt = joinPrompts("IDS_NO_HOMENUM_F", szDstName, "IDS_NO_HOMENUM_B");
        }
        else if (iCallTypeOption == 2)
        {
            // No work number in contact info
            szNoNumberPrompt = joinPrompts("IDS_NO_WORKNUM_F", szDstName, "IDS_NO_WORKNUM_B");
        }
        else if (iCallTypeOption == 4)
        {
            // No cell number in contact info
            szNoNumberPrompt = joinPrompts("IDS_NO_CELLNUM_F", szDstName, "IDS_NO_CELLNUM_B");
        }
		return szNoNumberPrompt;
	}

	public final String buildNoNumberForNumber(String szNumber)
	{
		return joinPrompts("IDS_NO_NUM_F", szNumber, "IDS_NO_NUM_B");
	}

	public final String buildCallConfirmPrompt(String szDstName)
	{
		// The blank line here comes from the double newline, unlike the single newline used in
		// buildCallPrompt.
		return String.format("%s\n\n%s",
                joinPrompts("IDS_CALL_F", szDstName, "IDS_CALL_B"),
                lookupPrompt("VCStaticPrompt", "IDS_CONFIRM_OR_CANCEL"));
	}

	public final String buildNoNumberDefaultPrompt()
	{
		// The two parts are joined with no space between them and no dynamic part, unlike
		// joinPrompts.
		return String.format("%s%s", lookupPrompt("VCStaticPrompt", "IDS_NO_NUM_F"), 
				lookupPrompt("VCStaticPrompt", "IDS_NO_NUM_B"));
	}

	public final String getCallHistoryPrompt()
	{
		return lookupPrompt("VCStaticPrompt", "IDS_CALLHISTORY");
	}

	public final String buildDigitDialConfirmPrompt(String szPrompt)
	{
		return String.format("%s\n%s",
				szPrompt,
				lookupPrompt("VCStaticPrompt", "IDS_CONFIRM_DIGIT_DIAL")
				);
	}

	public final String getPausePrompt()
	{
		return lookupPrompt("VCStaticPrompt", "IDS_PAUSE");
	}

	public final String getPreviousPrompt()
	{
		return lookupPrompt("VCStaticPrompt", "IDS_PREVIOUS");
	}

	public final String getResumePrompt()
	{
		return lookupPrompt("VCStaticPrompt", "IDS_RESUME");
	}

	public final String getNextPrompt()
	{
		return lookupPrompt("VCStaticPrompt", "IDS_NEXT");
	}

	public final String buildPlayPrompt(String szPlaySongName)
	{
		return joinPrompts("IDS_PLAY_F", szPlaySongName, "IDS_PLAY_B");
	}

	public final String getPlayMusicPrompt()
	{
		return lookupPrompt("VCStaticPrompt", "IDS_PLAY_MUSIC");
	}

	public final String getNoMusicPrompt()
	{
		return lookupPrompt("VCStaticPrompt", "IDS_2NDCEN_NOMUSIC");
	}

	public final String buildTimeNowPrompt(String szCurTime)
	{
		return joinPrompts("IDS_TIMENOW_F", szCurTime, "IDS_TIMENOW_B");
	}

	public final String buildSmsNumPrompt(int iMsgNum)
	{
		// The count is written as plain decimal between the front and back texts.
		return joinPrompts("IDS_SMS_NUM_F", String.valueOf(iMsgNum), "IDS_SMS_NUM_B");
	}

	public final String getSmsNonePrompt()
	{
		return lookupPrompt("VCStaticPrompt", "IDS_SMS_NONE");
	}
	
}

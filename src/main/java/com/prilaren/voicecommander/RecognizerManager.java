/*
 * Builds speech recognizers through the Vsr and Digit engines and turns their raw results into
 * candidates that callers read back through getters. Each command table pairs a phrase key with an
 * ID. expandEntries replaces each key with the '@'-separated phrases configured under
 * "VCStaticCommand". The create methods pass those phrases to Vsr.CreateRecognizer, add more with
 * Vsr.AddCommandEx, and finish with configureRecognizer. After recognition, parseNBestResults or
 * stopDigitRecognition fills the shared fields (results, resultCount, currentResult, digitStrings,
 * digitResultCount), so the getters reflect the most recent parse. createMainRecognizer sets
 * specialLanguage, which later N-best parses on the same instance use to split combined IDs.
 */
package com.prilaren.voicecommander;

import android.content.Context;
import android.text.TextUtils;

import com.prilaren.cvc.config2.DynamicConfig;
import com.prilaren.cvc.config2.LangResourceHelper;
import com.prilaren.cvc.config2.StaticConfig;
import com.prilaren.cvc.ui.VCContact;
import com.prilaren.cvc.ui.VCPhoneNumber;
import com.prilaren.engine.Digit;
import com.prilaren.engine.VCUtil;
import com.prilaren.engine.Vsr;
import com.prilaren.utility.Logger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Every create method returns an engine handle, and the code here treats 0 as failure:
 * configureRecognizer and addNBestCommands do nothing for it, and parseNBestResults returns state
 * 5.
 */
final class RecognizerManager {
    /**
     * The IDs 1 to 4 arrive in path[0] and drive the range checks in parseNBestResults. 1 and 2
     * share one object-ID range, 3 has its own, and 4 accepts four ranges.
     */
    private static final CommandEntry[] mainCommands = {
            new CommandEntry("IDS_CMD_CALL", 1),
            new CommandEntry("IDS_CMD_LOOK_FOR", 2),
            new CommandEntry("IDS_CMD_EXECUTE", 3),
            new CommandEntry("IDS_CMD_PLAY", 4)
    };

    /**
     * Single commands whose ID arrives in path[1] while path[0] and path[2] stay empty.
     * parseNBestResults accepts such a result only when the ID is 1 to 47. These IDs also form the
     * first table getCommandName searches.
     */
    private static final CommandEntry[] generalCommands = {
            new CommandEntry("IDS_CMD_GOODBYE", 1),
            new CommandEntry("IDS_CMD_HELP", 4),
            new CommandEntry("IDS_CMD_DIGIT_DIAL", 2),
            new CommandEntry("IDS_CMD_TIME", 21),
            new CommandEntry("IDS_CMD_REDIAL", 22),
            new CommandEntry("IDS_CMD_CALLBACK", 23),
            new CommandEntry("IDS_CMD_CALL_HISTORY", 24),
            new CommandEntry("IDS_CMD_PLAY_MUSIC", 12),
            new CommandEntry("IDS_CMD_MP3_PAUSE", 13),
            new CommandEntry("IDS_CMD_MP3_RESUME", 14),
            new CommandEntry("IDS_CMD_MP3_PREVIOUS", 15),
            new CommandEntry("IDS_CMD_MP3_NEXT", 16),
            new CommandEntry("IDS_CMD_SMS", 11)
    };
    /**
     * Location IDs that arrive in path[2]. In the contact filter of parseNBestResults, 1, 2 and 3
     * are checked as phone type codes 1, 4 and 2.
     */
    private static final CommandEntry[] locationCommands = {
            new CommandEntry("IDS_CMD_AT_HOME", 1),
            new CommandEntry("IDS_CMD_AT_MOBILE", 2),
            new CommandEntry("IDS_CMD_AT_BUSINESS", 3)
    };
    /**
     * Combined IDs used in place of the main and location lists for the special languages. The
     * tens digit selects the main command and the units digit the location, and mapCommandId
     * splits them back, e.g. 13 becomes main 1 with location 3.
     */
    private static final CommandEntry[] contactCommands = {
            new CommandEntry("IDS_CMD_CALL", 10),
            new CommandEntry("IDS_CMD_CALL_HOME", 11),
            new CommandEntry("IDS_CMD_CALL_MOBILE", 12),
            new CommandEntry("IDS_CMD_CALL_BUSINESS", 13),
            new CommandEntry("IDS_CMD_LOOK_FOR", 20),
            new CommandEntry("IDS_CMD_LOOK_FOR_HOME", 21),
            new CommandEntry("IDS_CMD_LOOK_FOR_MOBILE", 22),
            new CommandEntry("IDS_CMD_LOOK_FOR_BUSINESS", 23),
            new CommandEntry("IDS_CMD_EXECUTE", 30),
            new CommandEntry("IDS_CMD_PLAY", 40)
    };

    /**
     * Base list of createContactRecognizer, which then adds phone-type phrases to it.
     */
    private static final CommandEntry[] cancelGoodbyeCommands = {
            new CommandEntry("IDS_CMD_CANCEL", 6),
            new CommandEntry("IDS_CMD_GOODBYE", 1)
    };

    /**
     * Added by createContactRecognizer when phoneTypes has bit 0x1. The ID 18 can come back as a
     * single command named through getCommandName.
     */
    private static final CommandEntry[] homeCommands = {
        new CommandEntry("IDS_CMD_HOME", 18)
    };
    /**
     * Added for bit 0x2. The ID 20 equals IDS_CMD_LOOK_FOR in contactCommands, but the two tables
     * are never passed to the same recognizer.
     */
    private static final CommandEntry[] businessCommands = {
        new CommandEntry("IDS_CMD_BUSINESS", 20)
    };
    /**
     * Added for bit 0x4.
     */
    private static final CommandEntry[] mobileCommands = {
        new CommandEntry("IDS_CMD_MOBILE", 19)
    };
    /**
     * Added for bit 0x8. Unlike home, business and mobile, it does not count toward the limit that
     * decides whether confirm is added.
     */
    private static final CommandEntry[] otherCommands = {
        new CommandEntry("IDS_CMD_OTHER", 37)
    };
    /**
     * Added by createContactRecognizer only when at most one of bits 0x1, 0x2 and 0x4 is set.
     */
    private static final CommandEntry[] confirmCommands = {
        new CommandEntry("IDS_CMD_CONFIRM", 5)
    };
    /**
     * The only command list of createConfirmRecognizer, and the base that
     * createRecognizerWithNBest extends.
     */
    private static final CommandEntry[] confirmCancelGoodbyeCommands = {
        new CommandEntry("IDS_CMD_CONFIRM", 5),
        new CommandEntry("IDS_CMD_CANCEL", 6),
        new CommandEntry("IDS_CMD_GOODBYE", 1)
    };
    /**
     * Choices for picking candidate 1 to 5 by number. A count n keeps the entries whose ID is
     * below 25 + n, e.g. n = 3 keeps IDs 25, 26 and 27. addNBestCommands also reuses IDs 25 and up
     * for phrases built from contact names.
     */
    private static final CommandEntry[] nbestCommands = {
        new CommandEntry("IDS_CMD_NBEST_1", 25),
        new CommandEntry("IDS_CMD_NBEST_2", 26),
        new CommandEntry("IDS_CMD_NBEST_3", 27),
        new CommandEntry("IDS_CMD_NBEST_4", 28),
        new CommandEntry("IDS_CMD_NBEST_5", 29)
    };

    /**
     * Like confirmCancelGoodbyeCommands plus IDS_CMD_RE_DIGIT. getCommandName searches this table
     * last among the fixed ones, so for ID 1 the general table answers first, with the same key.
     */
    private static final CommandEntry[] reDigitCommands = {
        new CommandEntry("IDS_CMD_CONFIRM", 5),
        new CommandEntry("IDS_CMD_CANCEL", 6),
        new CommandEntry("IDS_CMD_RE_DIGIT", 3),
        new CommandEntry("IDS_CMD_GOODBYE", 1)
    };
    /**
     * Shared configuration from StaticConfig.getInstance. It supplies command phrases, timeouts
     * and extra digit strings.
     */
    private StaticConfig settings = null;
    /**
     * A DynamicConfig created for this manager. It supplies digit-dial and speaker-adaptation
     * settings.
     */
    private DynamicConfig prefs = null;
    private Context context = null;
    /**
     * Number of filled slots in results, from 0 to 5. Only the candidate branch of
     * parseNBestResults resets it, so a single-command or failed parse leaves the earlier count in
     * place.
     */
    private int resultCount = 0;
    /**
     * Number of distinct strings that stopDigitRecognition stored in digitStrings. A call with no
     * or failed results leaves it unchanged.
     */
    private int digitResultCount = 0;
    /**
     * Candidates in the order parseNBestResults accepted them. Slots at or above resultCount are
     * never cleared and can still hold objects from an earlier parse, so readers should stay below
     * getResultCount.
     */
    private CommandCandidate[] results = new CommandCandidate[5];
    /**
     * Top candidate or single command of the last parse. The object is reused, so only the fields
     * a parse sets are replaced.
     */
    private CommandCandidate currentResult = new CommandCandidate(this);
    /**
     * Distinct digit strings from stopDigitRecognition. When fewer than five are recognized, only
     * the slot right after the last stored string is set to null, and later slots keep older
     * values.
     */
    private String[] digitStrings = new String[5];
    /**
     * Last state returned by parseNBestResults. It starts at 5, the value also used when nothing
     * was recognized.
     */
    private int resultState = 5;

    /**
     * Set by each createMainRecognizer call and read by parseNBestResults to decide whether path
     * needs mapCommandId.
     */
    private boolean specialLanguage = false;

    /**
     * Stores the context for file paths and contact queries. prefs is a new DynamicConfig for each
     * manager, while settings comes from StaticConfig.getInstance.
     */
    public RecognizerManager(Context c) {
        this.context = c;
        this.settings = StaticConfig.getInstance(c);
        this.prefs = new DynamicConfig(c);
    }

    /**
     * Builds a recognizer from the confirm, cancel and goodbye phrases only, at 16000 when
     * LangResourceHelper.is16kEnabled is true and 8000 otherwise. Vsr.SetAccuracyLevel(15) is
     * applied after configureRecognizer, which only logs when the ID is 0.
     */
    public final int createConfirmRecognizer(int lexiconHandle) {
        CommandEntry[] commands = expandEntries(confirmCancelGoodbyeCommands);
        int commandCount = commands.length;
        // Arguments follow the layout of createMainRecognizer: a general list with its count, then
        // an empty main list and an empty location list.
        int id = Vsr.CreateRecognizer(LangResourceHelper.is16kEnabled() ? 16000 : 8000,
                lexiconHandle,
                commands,
                commandCount,
                null,
                0,
                null,
                0,
                0,
                true);

        configureRecognizer(id);

        Vsr.SetAccuracyLevel(id, 15);

        return id;
    }

    /**
     * One recognizer accepts confirm, cancel and goodbye as well as choosing candidate 1 to
     * nbestCount by number or by a phrase built from a contact name.
     */
    public final int createRecognizerWithNBest(int lexiconHandle, int nbestCount, VCContact[] contacts) {
        int recID = createConfirmRecognizer(lexiconHandle);

        addNBestCommands(recID, nbestCount, contacts);

        return recID;
    }

    /**
     * Same construction as createConfirmRecognizer, except that the list also holds
     * IDS_CMD_RE_DIGIT with ID 3.
     */
    public final int createReDigitRecognizer(int lexiconHandle) {
        CommandEntry[] commands = expandEntries(reDigitCommands);
        int commandCount = commands.length;
        int id = Vsr.CreateRecognizer(LangResourceHelper.is16kEnabled() ? 16000 : 8000,
                lexiconHandle,
                commands,
                commandCount,
                null,
                0,
                null,
                0,
                0,
                true);

        configureRecognizer(id);

        Vsr.SetAccuracyLevel(id, 15);

        return id;
    }

    /**
     * No contacts are passed, so only the numbered N-best phrases are added.
     */
    public final int createReDigitRecognizerWithNBest(int lexiconHandle, int nbestCount) {
        int recID = createReDigitRecognizer(lexiconHandle);

        addNBestCommands(recID, nbestCount, null);

        return recID;
    }

    /**
     * Creates a digit recognizer for the first language Digit reports and applies the configured
     * length limits. It returns 0 when no language is reported or creation fails. Unlike the Vsr
     * recognizers, it does not go through configureRecognizer.
     */
    public final int createDigitRecognizer() {
        // The buffer for supported language IDs. A count above 0 is taken to mean langIDs[0] was
        // filled.
        short[] langIDs = new short[22];

        int recID = 0;

        Digit.SetDigitUse16kModel(LangResourceHelper.is16kEnabled());

        int count = Digit.GetSupportLang(langIDs);

        if (count <= 0) {
            Logger.error("Digit.GetSupportLang() fail !!");
        } else {
            Logger.debug("Digit ID : %d", langIDs[0]);

            byte[] adaptData = null;
            // The path comes from the "DigitDial"/"AdaptModelFile" preference. An empty value or
            // the text "null" in any case means no adaptation file, and a path that does not exist
            // is ignored the same way.
            String modelFile = prefs.getString("DigitDial", "AdaptModelFile", "");
            if (!TextUtils.isEmpty(modelFile) && modelFile.compareToIgnoreCase("null") != 0) {
                File file = new File(modelFile);
                if (file.exists()) {
                    DataInputStream in = null;
                    try {
                        in = new DataInputStream(new FileInputStream(file));
                        // File header: size of the 8k model followed by size of the 16k model
                        int size8k = in.readInt();
                        // Example: header sizes 1000 and 2000 lead a 16k read to skip 1000 bytes
                        // and read 2000, while an 8k read takes the 1000 bytes that follow the
                        // header.
                        int size16k = in.readInt();

                        // The branch uses is16kEngineSupported, while the model flag set above
                        // uses is16kEnabled.
                        if (LangResourceHelper.is16kEngineSupported()) {
                            adaptData = new byte[size16k];

                            in.skip(size8k);
                            in.read(adaptData);
                        } else {
                            adaptData = new byte[size8k];
                            in.read(adaptData);
                        }

                    } catch (Exception e) {
                        // Any read failure discards partial data, so the recognizer is created
                        // without adaptation data rather than not at all.
                        Logger.error("createDigitRecognizer()", e);
                        adaptData = null;
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (Exception e1) {
                                Logger.error("createDigitRecognizer()", e1);
                            }
                        }
                    }
                }
            } else {
                // Cleared only so the debug log below shows null when no file was configured.
                modelFile = null;
            }


            // The "VCEngineSetting"/"Timeout" value, default 10000, is passed doubled, e.g. 10000
            // becomes 20000.
            int vocTimeOutSec = this.settings.getInt("VCEngineSetting", "Timeout", 10000);

            Logger.debug("Digit model file : %s", modelFile);
            recID = Digit.CreateRecognizerEx(langIDs[0],
                    null,
                    adaptData,
                    vocTimeOutSec * 2);

            Logger.debug("Digit Recognizer : 0x%X", recID);

            // The constraint is a count byte followed by that many lengths, e.g. lengths {7, 10}
            // give {2, 7, 10}, and no constraint gives {0}. The N-best size 5 matches the five
            // slots of digitStrings.
            if (recID != 0) {
                byte[] digitLengths = getLegalDigitLengths();
                byte[] lengthConstraint = null;
                if (digitLengths == null) {
                    lengthConstraint = new byte[1];
                    lengthConstraint[0] = 0;
                } else {
                    lengthConstraint = new byte[digitLengths.length + 1];
                    lengthConstraint[0] = (byte) digitLengths.length;
                    for (int i = 0; i < digitLengths.length; i++) {
                        lengthConstraint[i + 1] = digitLengths[i];
                    }
                }
                int result = Digit.SetNBestOption(recID, (byte) 5, lengthConstraint);
                Logger.debug("Digit.SetNBestOption() return %d", result);
            }
        }

        return recID;
    }

    /**
     * The general commands are always active. Other languages add the main and location lists,
     * while the four special language IDs replace both with the combined contactCommands. The
     * sample rate comes from use16k instead of LangResourceHelper.
     */
    public final int createMainRecognizer(int lexiconHandle, boolean use16k) {
        CommandEntry[] generalList = expandEntries(generalCommands);

        int generalListCount = generalList != null ? generalList.length : 0;

        // These four language IDs choose the combined grammar. The flag is stored on the instance,
        // so it also decides how later parseNBestResults calls map paths.
        short specifiedLang = VCUtil.getSpecifiedLanguage();
        if ((specifiedLang == 1041)
                || (specifiedLang == 1042)
                || (specifiedLang == 1055)
                || (specifiedLang == 1081))
            this.specialLanguage = true;
        else {
            this.specialLanguage = false;
        }

        CommandEntry[] mainList;
        CommandEntry[] locationList;

        if (this.specialLanguage) {
            // The combined list goes in the location slot, so its IDs come back in path[2], where
            // mapCommandId reads them.
            locationList = expandEntries(contactCommands);
            mainList = null;
        } else {
            mainList = expandEntries(mainCommands);
            locationList = expandEntries(locationCommands);
        }

        // A null list is passed with count 0.
        int mainListCount = mainList != null ? mainList.length : 0;
        int locationListCount = locationList != null ? locationList.length : 0;

        int id = Vsr.CreateRecognizer(use16k ? 16000 : 8000,
                lexiconHandle,
                generalList,
                generalListCount,
                mainList,
                mainListCount,
                locationList,
                locationListCount,
                0,
                false);

        if (this.specialLanguage) {
            // Grammar 1 is applied only to the combined layout, before the common timeout and
            // model setup.
            Vsr.SetGrammar(id, 1);
        }
        configureRecognizer(id);

        return id;
    }

    /**
     * Builds a recognizer that accepts only the numbered choices 1 to nbestCount. A count outside
     * 1 to 5 is logged and returns 0 without creating anything.
     */
    public final int createNBestRecognizer(int lexiconHandle, int nbestCount) {
        int id = 0;
        if ((nbestCount > 5) || (nbestCount <= 0)) {
            Logger.error("Invalid N-best count: %d", nbestCount);
        } else {
            CommandEntry[] commands = expandEntries(nbestCommands);

            int commandCount = 0;

            // Counts the leading entries whose ID is below 25 + nbestCount, which works because
            // expandEntries keeps table order. Example: NBEST_1 with two phrases and nbestCount 2
            // gives IDs 25, 25, 26, so the count is 3. The full array is passed together with that
            // count.
            for (int i = 0; (i < commands.length) && (commands[i].lCmdID < 25 + nbestCount); i++) {
                commandCount++;
            }

            id = Vsr.CreateRecognizer(LangResourceHelper.is16kEnabled() ? 16000 : 8000,
                    lexiconHandle,
                    commands,
                    commandCount,
                    null,
                    0,
                    null,
                    0,
                    0,
                    true);
            configureRecognizer(id);

            Vsr.SetAccuracyLevel(id, 15);
        }
        return id;
    }

    /**
     * Starts from cancel and goodbye, then adds phrases chosen by the phoneTypes bits, spoken
     * type-16 numbers and possibly confirm. When creation returns 0, nothing is added and 0 is
     * returned.
     */
    public final int createContactRecognizer(int lexiconHandle, int phoneTypes, VCContact contact) {
        CommandEntry[] commands = expandEntries(cancelGoodbyeCommands);

        int commandCount = commands.length;
        int id = Vsr.CreateRecognizer(LangResourceHelper.is16kEnabled() ? 16000 : 8000, lexiconHandle,
                commands,
                commandCount,
                null,
                0,
                null,
                0,
                0,
                true);

        if (id != 0) {
            // Counts only home, business and mobile, which decides whether confirm is added at the
            // end.
            int numberCount = 0;

            // Example: 0x5 adds home (18) and mobile (19) and makes numberCount 2, so confirm is
            // not added. 0x8 alone adds other and leaves the count at 0, so confirm is added.
            if ((phoneTypes & 0x1) != 0) {
                numberCount++;

                commands = expandEntries(homeCommands);
                for (int j = 0; j < commands.length; j++) {
                    Vsr.AddCommandEx(id, commands[j].szCmdName, false, commands[j].lCmdID, 8);
                }
            }

            int i;
            String num;
            int ret;
            if ((phoneTypes & 0x2) != 0) {
                numberCount++;

                commands = expandEntries(businessCommands);
                for (int j = 0; j < commands.length; j++) {
                    Vsr.AddCommandEx(id, commands[j].szCmdName, false, commands[j].lCmdID, 8);
                }
            }
            if ((phoneTypes & 0x4) != 0) {
                numberCount++;

                commands = expandEntries(mobileCommands);
                for (int j = 0; j < commands.length; j++) {
                    Vsr.AddCommandEx(id, commands[j].szCmdName, false, commands[j].lCmdID, 8);
                }
            }

            if ((phoneTypes & 0x8) != 0) {
                commands = expandEntries(otherCommands);
                for (int j = 0; j < commands.length; j++) {
                    Vsr.AddCommandEx(id, commands[j].szCmdName, false, commands[j].lCmdID, 8);
                }
            }

            if ((phoneTypes & 0x10) != 0) {
                // Phone numbers of type 16 become commands with IDs 38..47
                int start = 38;
                // contact must be non-null when bit 0x10 is set. Each number of type 16 becomes a
                // spoken command with IDs rising from 38, and numbers past 47 are not added.
                // getCommandName later returns the recognized phrase for these IDs.
                for (i = 0; i < contact.getPhoneNumberCount(); i++) {
                    VCPhoneNumber number = contact.getPhoneNumber(i);
                    if ((number.getType() == 16) && (start <= 47)) {
                        num = number.getNumber();
                        ret = Vsr.AddCommandEx(id, num, false, start, 8);
                        start++;
                        Logger.debug("Add Command : %s ret = %d", num, ret);
                    }
                }
            }

            // With zero or one of the counted types, confirm is offered as a command.
            if (numberCount <= 1) {
                commands = expandEntries(confirmCommands);
                for (i = 0; i < commands.length; i++) {
                    Vsr.AddCommandEx(id, commands[i].szCmdName, false, commands[i].lCmdID, 8);
                }
            }

            configureRecognizer(id);

            Vsr.SetAccuracyLevel(id, 15);
        }

        return id;
    }

    /**
     * The N-best phrases are added after all contact commands. When creation returns 0,
     * addNBestCommands returns at once and 0 is passed back.
     */
    public final int createContactRecognizerWithNBest(int lexiconHandle, int phoneTypes,
                                                      VCContact contact, int nbestCount,
                                                      VCContact[] contactList) {
        int id = createContactRecognizer(lexiconHandle, phoneTypes, contact);

        addNBestCommands(id, nbestCount, contactList);

        return id;
    }

    /**
     * After a single command this is the command ID. After a candidate parse it is path[1] of the
     * first accepted candidate.
     */
    public final int getCurrentCommandId() {
        return this.currentResult.getId(2);
    }

    /**
     * index must be 0 to 4. Entries below getDigitResultCount hold the strings of the last
     * successful digit parse.
     */
    public final String getDigitString(int index) {
        return this.digitStrings[index];
    }

    /**
     * Returns null when "NoConstraint" is 1 or no length key is positive. Otherwise it returns the
     * positive values of LegalDigitLength1 to 4 in key order, e.g. 10, 0, 7, 0 gives {10, 7}.
     */
    private byte[] getLegalDigitLengths() {
        byte[] results = null;
        if (this.prefs.getInt("DigitDial", "NoConstraint") == 1) {
            return null;
        }

        int noOfDigit = 0;

        // The first pass only counts, so the array can be sized before the second pass fills it.
        for (int i = 1; i <= 4; i++) {
            String keyName = "LegalDigitLength" + i;
            int len = this.prefs.getInt("DigitDial", keyName);

            if (len > 0) {
                noOfDigit++;
            }
        }

        if (noOfDigit != 0) {
            results = new byte[noOfDigit];

            int index = 0;
            for (int i = 1; i <= 4; i++) {
                String keyName = "LegalDigitLength" + i;
                int len = this.prefs.getInt("DigitDial", keyName);

                if (len > 0) {
                    // The cast keeps the low eight bits, so a value of 200 becomes -56.
                    results[(index++)] = (byte) len;
                }

            }

        }

        return results;
    }

    public final int getDigitResultCount() {
        return this.digitResultCount;
    }

    /**
     * Static lookups that return the key name, not a spoken phrase, and "" when no entry has the
     * ID.
     */
    public static String getLocationCommandName(int id) {
        for (CommandEntry entry : locationCommands) {
            if (entry.lCmdID == id) {
                return entry.szCmdName;
            }
        }

        return "";
    }

    public static String getMainCommandName(int id) {
        for (CommandEntry entry : mainCommands) {
            if (entry.lCmdID == id) {
                return entry.szCmdName;
            }
        }

        return "";
    }

    /**
     * Searches the tables in a fixed order and returns the first match, so shared IDs resolve to
     * the earlier table. mainCommands, locationCommands and contactCommands are not searched. IDs
     * 38 to 47 return the recognized text, and any other unknown ID returns "".
     */
    public final String getCommandName(int id) {
        for (CommandEntry entry : generalCommands) {
            if (entry.lCmdID == id) {
                return entry.szCmdName;
            }
        }

        for (CommandEntry entry : nbestCommands) {
            if (entry.lCmdID == id) {
                return entry.szCmdName;
            }
        }
        for (CommandEntry entry : homeCommands) {
            if (entry.lCmdID == id) {
                return entry.szCmdName;
            }
        }
        for (CommandEntry entry : mobileCommands) {
            if (entry.lCmdID == id) {
                return entry.szCmdName;
            }
        }
        for (CommandEntry entry : businessCommands) {
            if (entry.lCmdID == id) {
                return entry.szCmdName;
            }
        }
        for (CommandEntry entry : otherCommands) {
            if (entry.lCmdID == id) {
                return entry.szCmdName;
            }
        }
        for (CommandEntry entry : reDigitCommands) {
            if (entry.lCmdID == id) {
                return entry.szCmdName;
            }
        }
        // These IDs come from the spoken phone numbers of createContactRecognizer.
        if ((id >= 38) && (id <= 47)) {
            return this.currentResult.getPhrase2();
        }

        return "";
    }

    /**
     * index must be 0 to 4 or the array access throws. A slot that was never filled returns null.
     */
    public final String getResultString(int index) {
        if (this.results[index] != null) {
            return this.results[index].getPhrase2();
        }

        return null;
    }

    public final int getResultCount() {
        return this.resultCount;
    }

    /**
     * Returns the object ID that parseNBestResults stored from path[1].
     */
    public final int getResultObjectId(int index) {
        if (this.results[index] != null) {
            return this.results[index].getId(2);
        }

        // An empty slot returns Integer.MAX_VALUE, the same value used for an empty path slot.
        // index must be 0 to 4.
        return Integer.MAX_VALUE;
    }

    /**
     * The location ID 1 to 3 of the top candidate, or Integer.MAX_VALUE when none was spoken. A
     * single-command parse sets only the second phrase and ID, so this getter and
     * getCurrentMainCommand keep values from an earlier candidate parse.
     */
    public final int getCurrentLocation() {
        return this.currentResult.getId(3);
    }

    public final int getCurrentMainCommand() {
        return this.currentResult.getId(1);
    }

    public final String getCurrentString() {
        return this.currentResult.getPhrase2();
    }

    // Splits a combined command ID of the special-language grammar into main command and location
    private static void mapCommandId(int[] path) {
        // IDs must match contactCommands. Results use the mainCommands IDs 1 to 4 in path[0] and
        // the locationCommands IDs 1 to 3 in path[2], with Integer.MAX_VALUE meaning no location.
        // Example: 22 becomes main command 2 with location 2. Unlisted IDs and arrays shorter than
        // three are left unchanged.
        if ((path != null) && (path.length >= 3))
            switch (path[2]) {
                case 10:
                    path[0] = 1;

                    path[2] = Integer.MAX_VALUE;
                    break;
                case 11:
                    path[0] = 1;

                    path[2] = 1;
                    break;
                case 12:
                    path[0] = 1;

                    path[2] = 2;
                    break;
                case 13:
                    path[0] = 1;

                    path[2] = 3;
                    break;
                case 20:
                    path[0] = 2;

                    path[2] = Integer.MAX_VALUE;
                    break;
                case 21:
                    path[0] = 2;

                    path[2] = 1;
                    break;
                case 22:
                    path[0] = 2;

                    path[2] = 2;
                    break;
                case 23:
                    path[0] = 2;

                    path[2] = 3;
                    break;
                case 30:
                    path[0] = 3;

                    path[2] = Integer.MAX_VALUE;
                    break;
                case 40:
                    path[0] = 4;

                    path[2] = Integer.MAX_VALUE;
            }
    }

    /**
     * Path 0 decides between no result, a single command or a candidate list. For a list, further
     * paths are read until the engine returns an error, five candidates are stored, or a score is
     * more than 100 above the top score. The state is both stored and returned.
     */
    public final int parseNBestResults(int recID) {
        this.resultState = 5;
        // Each buffer holds 128 chars, and phraseLen is preset to that capacity. The code drops
        // one trailing char of each returned length, e.g. length 6 gives 5 chars, and length 0
        // gives "".
        char[] phrase1 = new char[128];
        char[] phrase2 = new char[128];
        char[] phrase3 = new char[128];
        int[] path = new int[3];
        int[] phraseLen = new int[3];
        short[] score = new short[1];
        // Replaced by the score of the first accepted candidate, the base for the cut-off below.
        short topScore = Short.MAX_VALUE;

        // Returns without touching the stored results.
        if (recID == 0) {
            Logger.error("Invalid recognizer ID");

            return this.resultState;
        }

        Arrays.fill(phrase1, '\000');
        Arrays.fill(phrase2, '\000');
        Arrays.fill(phrase3, '\000');
        // Presetting every slot is what lets Integer.MAX_VALUE mean empty after the engine call.
        Arrays.fill(path, Integer.MAX_VALUE);
        Arrays.fill(phraseLen, 128);

        int iRet = Vsr.GetNBestPath(recID, 0, score, phrase1, phrase2, phrase3, phraseLen, path);
        if (iRet != 0) {
            Logger.error("Get 1st result failed: %d", iRet);
        } else {
            if (this.specialLanguage) {
                mapCommandId(path);
            }

            // Integer.MAX_VALUE marks a slot the engine left empty, because every path slot is preset
            // to it before each read.
            if ((path[0] == Integer.MAX_VALUE) && (path[1] == Integer.MAX_VALUE) && (path[2] == Integer.MAX_VALUE)) {
                Logger.info("Without recognized result");
                return this.resultState;
            }
            // A single command fills only path[1], below 268435456, where object IDs start. An ID
            // outside 1 to 47 is logged and the state stays 5. Success sets only the second phrase
            // and ID of currentResult and leaves results and resultCount as they were.
            if ((path[0] == Integer.MAX_VALUE) && (path[1] != Integer.MAX_VALUE) && (path[1] < 268435456) && (path[2] == Integer.MAX_VALUE)) {
                if ((path[1] <= 0) || (path[1] >= 48)) {

                    Logger.error("Invalid single command: %d", path[1]);
                } else {

                    CommandCandidate.setPhrase(this.currentResult, phraseLen[1] > 0 ? String.valueOf(phrase2, 0, phraseLen[1] - 1) : "", 2);

                    CommandCandidate.setId(this.currentResult, path[1], 2);

                    this.resultState = 1;
                }
                return this.resultState;
            }
            // The first accepted candidate fixes mainCommand and location for all later paths.
            // firstResult keeps path[0] of path 0 for choosing the state when nothing is accepted.
            int mainCommand = Integer.MAX_VALUE;
            int location = Integer.MAX_VALUE;

            int firstResult = path[0];
            this.resultCount = 0;
            int needProcess = 0;
            boolean skipPath = false;
            // Each pass judges the path already read, then fetches the next index, so path 0 is
            // judged in the first pass.
            for (int i = 0; ; i++) {
                skipPath = false;
                needProcess = 0;

                // Each main command accepts only IDs from its own range (contacts, applications, music)
                if ((mainCommand != Integer.MAX_VALUE) && (path[0] != mainCommand)) {
                    skipPath = true;
                } else if (path[0] == 1) {
                    // The accepted object ranges are blocks of 0x10000000: main 1 and 2 take
                    // 0x10000000 up to just below 0x20000000, main 3 the next block, and main 4
                    // any of the four blocks from 0x30000000. Example: main 4 with 0x45000000
                    // passes, while main 3 with the same ID does not. Any other path[0] leaves
                    // needProcess at 0.
                    if ((path[1] >= 268435456) && (path[1] < 536870911))
                        needProcess = 1;
                    else
                        needProcess = 0;
                } else if (path[0] == 2) {
                    if ((path[1] >= 268435456) && (path[1] < 536870911))
                        needProcess = 1;
                    else
                        needProcess = 0;
                } else if (path[0] == 3) {
                    if ((path[1] >= 536870912) && (path[1] < 805306367))
                        needProcess = 1;
                    else
                        needProcess = 0;
                } else if (path[0] == 4) {
                    if (((path[1] >= 805306368) && (path[1] < 1073741823)) || ((path[1] >= 1073741824) && (path[1] < 1342177279)) || ((path[1] >= 1342177280) && (path[1] < 1610612735)) || ((path[1] >= 1610612736) && (path[1] < 1879048191)))
                        needProcess = 1;
                    else {
                        needProcess = 0;
                    }
                }

                if ((needProcess != 0) && (!skipPath)) {
                    // For a call with a location, skip contacts without a phone of that type
                    if ((this.resultCount > 0) && (mainCommand == 1) && (location != Integer.MAX_VALUE)) {
                        // The filter starts with the second accepted candidate, so the first
                        // candidate is stored without a phone check. A location outside 1 to 3
                        // lets every candidate pass, while a contact ID outside the contact range,
                        // or a failed lookup, leaves isEnabled false and skips the path.
                        boolean isEnabled = false;
                        if ((path[1] >= 268435456) && (path[1] < 536870911)) {
                            if ((location > 0) && (location <= 3)) {
                                ContactPhoneCursor c = new ContactPhoneCursor(this.context);
                                if (!c.selectByIdentity(path[1])) {
                                    Logger.error("Get phone data of contact (0x%08x) failed", (path[1]));
                                } else {


                                    int resTypeCode = -1;
                                    switch (location) {
                                        case 1:
                                            resTypeCode = 1;
                                            break;
                                        case 2:
                                            resTypeCode = 4;
                                            break;
                                        case 3:
                                            resTypeCode = 2;
                                    }

                                    // The cursor is moved to its first row before the type check
                                    // and is closed in both branches.
                                    c.moveToFirst();
                                    isEnabled = c.hasPhoneType(resTypeCode);
                                }

                                c.close();
                            } else {
                                isEnabled = true;
                            }
                        } else {
                            Logger.warn("Invalid contact ID: 0x%08x", path[1]);
                        }

                        if (!isEnabled) {
                            Logger.warn("Contact (0x%08x) without phone at %d", path[1], location);

                            skipPath = true;
                        }

                    }

                    if (!skipPath) {


                        boolean isNotSame = true;
                        // The first accepted candidate also fills every field of currentResult and
                        // sets topScore and the fixed mainCommand and location.
                        if (this.resultCount == 0) {
                            mainCommand = path[0];
                            location = path[2];

                            topScore = score[0];


                            CommandCandidate.setPhrase(this.currentResult, phraseLen[0] > 0 ? String.valueOf(phrase1, 0, phraseLen[0] - 1) : "", 1);

                            CommandCandidate.setId(this.currentResult, path[0], 1);

                            CommandCandidate.setPhrase(this.currentResult, phraseLen[1] > 0 ? String.valueOf(phrase2, 0, phraseLen[1] - 1) : "", 2);

                            CommandCandidate.setId(this.currentResult, path[1], 2);

                            CommandCandidate.setPhrase(this.currentResult, phraseLen[2] > 0 ? String.valueOf(phrase3, 0, phraseLen[2] - 1) : "", 3);

                            CommandCandidate.setId(this.currentResult, path[2], 3);
                        } else {
                            // Duplicates are found by object ID alone, so a later path naming a
                            // stored object is dropped even when its phrases differ. The first
                            // candidate skips this check and is always stored.
                            for (int j = this.resultCount - 1; (isNotSame) && (j >= 0); j--) {
                                if (this.results[j].id2 != path[1])
                                    isNotSame = true;
                                else {
                                    isNotSame = false;
                                }
                            }
                        }
                        if (isNotSame) {
                            CommandCandidate item = new CommandCandidate(this);

                            CommandCandidate.setPhrase(item, phraseLen[0] > 0 ? String.valueOf(phrase1, 0, phraseLen[0] - 1) : "", 1);

                            CommandCandidate.setId(item, path[0], 1);

                            CommandCandidate.setPhrase(item, phraseLen[1] > 0 ? String.valueOf(phrase2, 0, phraseLen[1] - 1) : "", 2);

                            CommandCandidate.setId(item, path[1], 2);

                            CommandCandidate.setPhrase(item, phraseLen[2] > 0 ? String.valueOf(phrase3, 0, phraseLen[2] - 1) : "", 3);

                            CommandCandidate.setId(item, path[2], 3);


                            // resultCount cannot pass 5 because the loop ends as soon as it
                            // reaches 5.
                            this.results[this.resultCount] = item;
                            this.resultCount += 1;
                        }
                    }
                }
                // Buffers are reset before every read so that stale text and IDs never survive
                // into the next path.
                Arrays.fill(phrase1, '\000');
                Arrays.fill(phrase2, '\000');
                Arrays.fill(phrase3, '\000');
                Arrays.fill(path, Integer.MAX_VALUE);
                Arrays.fill(phraseLen, 128);

                iRet = Vsr.GetNBestPath(recID, i + 1, score, phrase1, phrase2, phrase3, phraseLen, path);

                // Code -14 ends the list without a log entry. Any other nonzero code is logged
                // with a 1-based position, and both stop the loop.
                if (iRet != 0) {
                    if (iRet != -14)
                        Logger.error("Get %dth result failed: %d", i + 2, iRet);
                    break;
                }
                if (this.specialLanguage) {
                    mapCommandId(path);
                }
                // While nothing is accepted, reading continues regardless of score. Afterwards, a
                // path with topScore 300 and score 390 (difference 90) keeps reading, while score
                // 450 (difference 150) stops. Lower scores give a negative difference and also
                // keep reading.
                if ((this.resultCount <= 0) || (score[0] - topScore <= 100)) {
                    if (this.resultCount < 5) {
                        continue;
                    }
                }
                break;
            }

            // With no accepted candidate, the state below falls back to the main command of path
            // 0, after mapping.
            if (mainCommand == Integer.MAX_VALUE) {
                mainCommand = firstResult;
            }

            // 2 means candidates were found. 6 or 7 means nothing was found while getContactCount
            // or getSongCount reports 0, and 5 means nothing was found otherwise. 1 is set only
            // for a single command.
            if (this.resultCount > 0) {
                this.resultState = 2;
            } else if (((mainCommand == 1) || (mainCommand == 2)) && (LangResourceHelper.getContactCount(this.context) == 0))
                this.resultState = 6;
            else if ((mainCommand == 4) && (LangResourceHelper.getSongCount(this.context) == 0))
                this.resultState = 7;
            else {
                this.resultState = 5;
            }
        }

        return this.resultState;
    }

    /**
     * Returns 8 when the engine reports an error and 5 when it reports zero results, and in both
     * cases leaves digitStrings and digitResultCount unchanged. Otherwise it stores the distinct
     * strings in order and returns 4. Example: list {3, 1, 2, 3, 2, 100, 5} with 2 results gives
     * "123" and "+5".
     */
    public final int stopDigitRecognition(int recID) {
        int result = 5;
        short[] list = new short[128];

        int recognizedNumber = Digit.StopRecognition(recID, list);

        if (recognizedNumber < 0) {
            Logger.error("Fail to get digit result. Return = %d", recognizedNumber);
            result = 8;
        } else if (recognizedNumber > 0) {

            StringBuffer sb = new StringBuffer();

            // Each result is stored as a length followed by that many digit codes
            int index = 0;
            int count = 0;
            // The loop always runs five times, and only the first recognizedNumber entries are
            // decoded, so at most five are read even when the engine reports more.
            for (int i = 0; i < 5; ) {
                if (i >= recognizedNumber) {
                    this.digitStrings[count] = null;
                } else {
                    sb.delete(0, sb.length());

                    short len = list[(index++)];

                    for (int j = 0; j < len; j++) {
                        short v = list[(index++)];

                        // Code 100 becomes '+'. Other codes outside 0 to 9 are replaced by the
                        // "VCSetting" string IDS_EXTRA_DIGIT_<code>, which is "" when not
                        // configured.
                        if (v == 100) {
                            sb.append('+');
                        } else if ((v < 0) || (v > 9)) {
                            sb.append(this.settings.getString("VCSetting", String.format("IDS_EXTRA_DIGIT_%d", v), ""));
                        } else {
                            sb.append((char) ('0' + v));
                        }

                    }

                    String str = sb.toString();

                    // A linear search against the strings already stored. A repeated string is
                    // dropped, so results "123" and "123" leave a count of 1.
                    int k = 0;
                    for (; (k < count) &&
                            (this.digitStrings[k].compareTo(str) != 0); k++) {
                    }
                    if (k >= count) {
                        this.digitStrings[(count++)] = str;
                    }

                }

                i++;
            }

            this.digitResultCount = count;

            // 4 is returned even when every decoded string was a duplicate of the first.
            result = 4;
        }

        return result;
    }

    /**
     * Adds the numbered choices below 25 + nbestCount, plus phrases built from contact names. It
     * returns without change for ID 0 or a count above 5, and a count of 0 or less adds no
     * numbered phrase.
     */
    private void addNBestCommands(int id, int nbestCount, VCContact[] contacts) {
        if ((id == 0) || (nbestCount > 5)) {
            return;
        }
        CommandEntry[] commands = expandEntries(nbestCommands);
        for (int j = 0; (j < commands.length) && (commands[j].lCmdID < 25 + nbestCount); j++) {
            Vsr.AddCommandEx(id, commands[j].szCmdName, false, commands[j].lCmdID, 1);
        }
        // Contacts are taken from last to first. Contact i uses template IDS_CMD_NBEST_EX_<i+1>
        // and ID i + 25, and is skipped when its template is empty. The number of contacts is not
        // limited by nbestCount.
        for (int i = contacts != null ? contacts.length : 0; i-- > 0; ) {
            if (contacts == null) {
                continue;
            }
            String tmpl = lookupString(String.format("IDS_CMD_NBEST_EX_%d", i + 1));
            if (TextUtils.isEmpty(tmpl)) {
                continue;
            }
            // Each '@' piece joins the contact name after a space, e.g. template "a@b" for the
            // contact at index 0 adds "b Name" and "a Name", both with ID 25.
            String[] pieces = tmpl.split("@");
            for (int k = pieces.length; k-- > 0; )
                Vsr.AddCommandEx(id, String.format("%s %s", pieces[k], contacts[i].getName()), false, i + 25, 1);
        }
    }

    /**
     * Returns "" when the key is not configured, which callers treat as no phrase.
     */
    private String lookupString(String key) {
        return this.settings.getString("VCStaticCommand", key, "");
    }

    // Replaces each entry by the '@'-separated phrases configured for its name
    private CommandEntry[] expandEntries(CommandEntry[] entries) {
        // Table order is kept, which the N-best counting relies on. Example: IDS_CMD_CALL set to
        // "call@dial" gives two entries with ID 1. An unconfigured key drops its entry, and empty
        // pieces such as those in "a@@b" are skipped.
        ArrayList<CommandEntry> expandList = new ArrayList<CommandEntry>();

        for (int i = 0; i < entries.length; i++) {
            String cmd = lookupString(entries[i].szCmdName);
            if (cmd.length() != 0) {
                String[] names = cmd.split("@");

                for (int j = 0; j < names.length; j++) {
                    if ((names[j] != null) && (names[j].length() > 0)) {
                        expandList.add(new CommandEntry(names[j], (entries[i]).lCmdID));
                    }
                }
            }
        }

        // An empty result is possible when no key is configured, and it is returned as a
        // zero-length array, not null.
        return expandList.toArray(new CommandEntry[expandList.size()]);
    }

    /**
     * Applies the common timeout and any adapted speaker models to a Vsr recognizer. It only logs
     * when the ID is 0.
     */
    private void configureRecognizer(int recID) {
        if (recID == 0) {
            Logger.error("Recognizer is null");
        } else {
            int[] langIdList = new int[5];
            // The timeout is the same "VCEngineSetting"/"Timeout" value used by the digit
            // recognizer, but is passed here as a short, so values above 32767 wrap.
            int timeout = this.settings.getInt("VCEngineSetting", "Timeout", 10000);

            int ret = Vsr.SetTimeout(recID, (short) timeout);
            Logger.debug("Vsr.SetTimeout(0x%X, %d) return %d", recID, timeout, ret);

            // Up to five language IDs are requested, and slots left at 0 are skipped.
            ret = Vsr.GetAvailableLanguage(recID, langIdList, langIdList.length);
            Logger.debug("Vsr.GetAvailableLanguage() return %d", ret);
            for (int i = 0; i < langIdList.length; i++) {
                if (langIdList[i] != 0) {
                    int langID = VCUtil.convertLangVSR2OS(langIdList[i]);
                    // Keys and file names use the OS language ID as four hex digits, e.g. 0x0123
                    // gives "UseAdaptedModel_0123" and "VCAdaptModel.0123.bin".
                    String modelSetting = String.format("UseAdaptedModel_%04X", langID);
                    Logger.debug("Use model setting value = %s", modelSetting);
                    if (this.prefs.getInt("SpeakerAdaptation", modelSetting) == 1) {
                        String modelFile = String.format("VCAdaptModel.%04X.bin", langID);
                        // The model file is looked up in the app's private files directory, and
                        // the engine receives its language ID rather than the converted one.
                        ret = Vsr.SetModel(recID, langIdList[i], this.context.getFileStreamPath(modelFile)
                                .getAbsolutePath());
                        Logger.debug("Vsr.SetModel(0x%X, %d, %s) return %d", recID, langIdList[i], this.context.getFileStreamPath(modelFile).getAbsolutePath(), ret);
                    }
                }
            }
        }
    }
}

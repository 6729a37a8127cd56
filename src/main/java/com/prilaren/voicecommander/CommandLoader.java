package com.prilaren.voicecommander;

import android.os.SystemClock;

import com.prilaren.cvc.config2.DatabaseManager;
import com.prilaren.cvc.config2.FileEntry;
import com.prilaren.cvc.config2.LangResourceHelper;
import com.prilaren.cvc.config2.SearchState;
import com.prilaren.daemon.Daemon;
import com.prilaren.engine.VCUtil;
import com.prilaren.engine.Vsr;
import com.prilaren.utility.Logger;

import java.util.ArrayList;
import java.util.Random;

/**
 * Helper class to load app/music commands to recognizer. This will dump database
 * records to recognizer at background thread.
 */
final class CommandLoader implements Runnable {
    /** associated VoiceCommander */
    VoiceCommander commander = null;
    /** backgrounded thread used to dump items of all tables */
    Thread thread = null;
    /** last version of database */
    long lastDbVersion = 0;
    /** cancel flag */
    boolean cancelled = false;
    /** to store indices of commands */
    private int[][] indexTable = null;
    /** set by the greeting before it waits for the loader; not read here */
    int loadLimit = 0;
    /** command level and use-all flag, set by the initialisation; not read here */
    private int commandLevel = 0;
    private boolean useAllCommands = false;

    static void setCommandLevel(final CommandLoader loader, final int level) {
        loader.commandLevel = level;
    }

    static void setUseAllCommands(final CommandLoader loader, final boolean useAll) {
        loader.useAllCommands = useAll;
    }

    /**
     * Wait up to 5 s for the daemon's database, then dump its items to the recognizers on the
     * loading thread.
     */
    final void load() {
        waitForDaemon(this, 5000);
        startCommandAdd(this, true);
    }

    /**
     * Wait until the daemon is ready, starting it again while it is not running.
     *
     * @param loader reference to associated CommandLoader.
     * @param timeoutMs maximum wait time in ms; 0 or less waits without limit.
     */
    static void waitForDaemon(final CommandLoader loader, final int timeoutMs) {
        // Status 2 is reported once, on the first pass, and only if waiting turns out to be
        // needed.
        int status = 2;
        // Counts 100 ms sleeps. For example, 5000 ms gives 50, and because the loop runs while
        // remaining >= 0 it sleeps up to 51 times (about 5.1 s). Any timeout from 1 to 99 ms gives
        // one sleep.
        int remaining = timeoutMs > 0 ? timeoutMs / 100 : Integer.MAX_VALUE;
        if (!Daemon.isRunning()) {
            LangResourceHelper.startDaemon(loader.commander, "CVC");
        }
        int loops = 0;
        while (!loader.cancelled && !DatabaseManager.allFilesExist(loader.commander) && remaining >= 0) {
            if (status > 0) {
                loader.commander.broadcastState(status);
                status = 0;
            }
            try { Thread.sleep(100L); } catch (InterruptedException ignored) {}
            loops++;
            // check the daemon again every 2 seconds
            if (loops % 20 == 0 && !Daemon.isRunning()) {
                LangResourceHelper.startDaemon(loader.commander, "CVC");
            }
            remaining--;
            Logger.debug("Waiting for daemon");
        }
    }

    /**
     * Helper to start loading thread, this checks if should start
     * add new commands.
     *
     * @param loader reference to associated CommandLoader.
     * @param forceAdd if set true, get commands from DB even if database is not changed.
     * @return true if database is not changed or a new loading thread is started.
     */
    static boolean startCommandAdd(final CommandLoader loader, final boolean forceAdd) {
        // true tells the caller no retry is needed: either the database is unchanged or a thread
        // was started.
        boolean skipAdd = false;

        // A second thread is never started while one is alive; the caller gets false.
        if ((loader.thread != null) && loader.thread.isAlive()) {
            Logger.warn("Commands add thread is running");
        } else if (forceAdd
                || (loader.lastDbVersion != DatabaseManager.getDbFileTime(loader.commander, 0x3F))) {
            if (loader.commander.recognizerController != null) {
                int activeId = loader.commander.recognizerController.getActiveHandle();
                // Loading is refused while either main recognizer handle is active, because run()
                // removes and re-adds commands on those handles. An active id matching neither
                // does not block.
                if ((activeId != 0)
                        && ((activeId == loader.commander.recognizer8kHandle)
                        || (activeId == loader.commander.recognizer16kHandle))) {
                    Logger.warn("Major engine is working");
                    return skipAdd;
                }
            }

            // A cancelled loader never starts a thread and returns false. In this class cancelled
            // is only ever set, never cleared.
            if (loader.cancelled == false) {
                loader.thread = new Thread(loader);
                loader.thread.start();
                skipAdd = true;
            }
        } else {
            Logger.debug("Database not changed");
            skipAdd = true;
        }

        return skipAdd;
    }

    /**
     * HIDE default constructor.
     */
    private CommandLoader(final VoiceCommander owner) {
        commander = owner;
    }

    /**
     * The FACTORY method.
     *
     * @return the instance if owner is valid; otherwise null.
     */
    protected static CommandLoader create(final VoiceCommander owner) {
        if (owner == null) {
            Logger.error("VoiceCommander is null");
            return null;
        } else {
            return new CommandLoader(owner);
        }
    }

    /**
     * Cancel loading task.
     */
    protected static void cancelLoader(final CommandLoader loader) {
        // Only sets the flag. run() checks it before starting, before the database dump and before
        // each item, so a running pass stops between items.
        loader.cancelled = true;
    }

    /**
     * Dump app/music items of all tables.
     */
    @Override
    public final void run() {
        ArrayList<SearchState> items = null;
        final VoiceCommander vc = commander;
        final int DEFAULT_GROUP_ID = 8;
        final int MAX_SD_ITEM_SIZE = 4096;
        int sdIndexCount = 0;
        /*
         * indices of command for SD training: 1st array is offsets, 2nd array is sizes
         */
        final int[] SD_OFFSETS = new int[MAX_SD_ITEM_SIZE];
        // Room for 4096 SD entries. Later SD items are still added as commands but are not
        // recorded for training.
        final int[] SD_SIZES = new int[MAX_SD_ITEM_SIZE];

        // sync on common recognizer
        synchronized (RecognitionController.class) {

            if (!cancelled) {
                final long ADD_START_TIME = SystemClock.elapsedRealtime();

                final short LANGUAGE = VCUtil.getSpecifiedLanguage();
                // ensure handle is valid
                if ((vc.recognizer8kHandle == 0)
                        || (LangResourceHelper.is16kEngineSupported() && (vc.recognizer16kHandle == 0))) {
                    // Nothing is removed or added here and lastDbVersion is left as it was, so the
                    // next startCommandAdd call loads again.
                    Logger.warn("Without valid recognizer handle");
                    // do nothing
                } else {
                    synchronized (vc.lock) {
                        // Group 8 is cleared before re-adding so commands are not duplicated. The
                        // lock is released while the database is read, and the group stays empty
                        // until the add loop runs.
                        Vsr.RemoveAllCommandEx(vc.recognizer8kHandle, DEFAULT_GROUP_ID);
                        if (LangResourceHelper.is16kEngineSupported()) {
                            Vsr.RemoveAllCommandEx(vc.recognizer16kHandle, DEFAULT_GROUP_ID);
                        }
                    }

                    final long REMOVE_TOP_COMMAND = SystemClock.elapsedRealtime();
                    Logger.debug("RemoveAllCommandEx: %d ms",
                            REMOVE_TOP_COMMAND - ADD_START_TIME);

                    DatabaseManager dbMgr = new DatabaseManager(commander);
                    if (!cancelled) {
                        items = dbMgr.getAllObjects(0x3F, true);
                        if (items == null) {
                            Logger.error("Dump database item failed");
                        } else {
                            // Stored once the dump succeeds, before any command is added. A failed
                            // dump leaves it unchanged so the next call reloads.
                            lastDbVersion = DatabaseManager.getDbFileTime(commander, 0x3F);

                            final long DUMP_ITEM_FINISH_TIME = SystemClock.elapsedRealtime();
                            Logger.debug("getAllObjectEx: %d ms",
                                    DUMP_ITEM_FINISH_TIME - REMOVE_TOP_COMMAND);

                            synchronized (vc.lock) {
                                for (SearchState item : items) {
                                    if (cancelled) {
                                        // break for loop
                                        break;
                                    }

                                // Items with null or empty text, or that are disabled, are skipped
                                // entirely, SD offsets included.
                                if ((item.text != null) && (item.text.length() > 0)
                                            && (item.enabled)) {
                                    if (item.bufferSize == 4) {  // SD command
                                        if ((sdIndexCount < MAX_SD_ITEM_SIZE) && (item.key != null)) {
                                            // SD items must carry a FileEntry key; its size is
                                            // paired with the item's offset at the same index.
                                            FileEntry key = (FileEntry) item.key;
                                            SD_OFFSETS[sdIndexCount] = item.offset;
                                            SD_SIZES[sdIndexCount] = key.size;
                                            sdIndexCount++;
                                        }
                                    }

                                    // add command for both 8K/16K engine
                                    Vsr.AddCommandEx(vc.recognizer8kHandle, item.text,
                                            item.bufferSize == 1, item.position, DEFAULT_GROUP_ID);
                                    // Every command is added with identical arguments to both
                                    // engines when 16k is supported, keeping their command sets
                                    // aligned.
                                    if (LangResourceHelper.is16kEngineSupported()) {
                                        Vsr.AddCommandEx(vc.recognizer16kHandle, item.text,
                                                item.bufferSize == 1, item.position, DEFAULT_GROUP_ID);
                                    }
                                    // if have indices of SD training
                                    if (item.hidden && (item.indices != null)
                                            && (item.indices.length > 2)) {
                                        // add special postfix
                                        String displayName = String.format("%s%s", item.text, "\t#%^?+\t");
                                        // count of 8K indices
                                        int numIndices = item.indices[0];
                                        // Layout of indices: [0] is the 8k count, [1] the 16k
                                        // count, then the 8k indices from slot 2, then the 16k
                                        // ones. For example, {2,1,a,b,c} gives 8k {a,b} and 16k
                                        // {c}. The counts must fit the array or arraycopy throws
                                        // IndexOutOfBoundsException.
                                        int[] indices8k = new int[numIndices];
                                        System.arraycopy(item.indices, 2, indices8k, 0, numIndices);
                                        Vsr.AddSDCommand(vc.recognizer8kHandle, displayName,
                                                indices8k,
                                                numIndices, item.position, DEFAULT_GROUP_ID);
                                        if (LangResourceHelper.is16kEngineSupported()) {
                                            // count of 16K indices, stored after the 8K ones
                                            int numIndices16k = item.indices[1];
                                            int[] indices16k = new int[numIndices16k];
                                            System.arraycopy(item.indices, 2 + numIndices, indices16k, 0, numIndices16k);
                                            Vsr.AddSDCommand(vc.recognizer16kHandle,
                                                    displayName,
                                                    indices16k,
                                                    numIndices16k, item.position,
                                                    DEFAULT_GROUP_ID);
                                        }
                                    }  // if (item.hidden && item.indices != null)

                                    // for Chinese (1028: zh-TW, 2052: zh-CN), also add the
                                    // CJK and Latin parts of a command
                                    if (((LANGUAGE == 1028)
                                            || (LANGUAGE == 2052))
                                            && (item.bufferSize == 1)) {
                                        // The text is split into runs of CJK letters and runs of
                                        // Latin letters. Digits, spaces and other characters end a
                                        // run without starting one. Runs of one character and
                                        // duplicates are dropped, and the last run is dropped if
                                        // it equals the whole text. For example, "Go導航 app" gives
                                        // "Go", "導航", "app".
                                        String cmdText = item.text;
                                        String[] parts = null;
                                        if (cmdText != null) {
                                            ArrayList<String> plist = new ArrayList<String>(4);
                                            StringBuffer strBuf = new StringBuffer();
                                            int type;

                                            char[] chArray = cmdText.toCharArray();
                                            // loop each char of text
                                            boolean lastWasLatin = false;
                                            for (char ch : chArray) {
                                                type = Character.getType(ch);

                                                if (type == Character.OTHER_LETTER) { // CJK character
                                                    if (lastWasLatin) {
                                                        int len = strBuf.length();
                                                        if (len > 0) {
                                                            if (len > 1) {
                                                                String pStr = strBuf.toString();
                                                                if (!plist.contains(pStr)) {
                                                                    plist.add(pStr);
                                                                }
                                                            }
                                                            strBuf.delete(0, len);
                                                        }
                                                    }

                                                    strBuf.append(ch);
                                                    lastWasLatin = false;
                                                } else if ((type == Character.LOWERCASE_LETTER)
                                                        || (type == Character.UPPERCASE_LETTER)) {
                                                    if (!lastWasLatin) {
                                                        int len = strBuf.length();
                                                        if (len > 0) {
                                                            if (len > 1) {
                                                                String pStr = strBuf.toString();
                                                                if (!plist.contains(pStr)) {
                                                                    plist.add(pStr);
                                                                }
                                                            }
                                                            strBuf.delete(0, len);
                                                        }
                                                    }

                                                    strBuf.append(ch);
                                                    lastWasLatin = true;
                                                } else {
                                                    // this is a separator
                                                    int len = strBuf.length();
                                                    if (len > 0) {
                                                        if (len > 1) {
                                                            String pStr = strBuf.toString();
                                                            if (!plist.contains(pStr)) {
                                                                plist.add(pStr);
                                                            }
                                                        }
                                                        strBuf.delete(0, len);
                                                    }
                                                }
                                            }

                                            // fetch the last part not end with separator
                                            if (strBuf.length() > 1) {
                                                String pStr = strBuf.toString();
                                                if (!cmdText.equals(pStr) && !plist.contains(pStr)) {
                                                    plist.add(pStr);
                                                }
                                            }

                                            parts = plist.toArray(new String[plist.size()]);
                                        }
                                        if (parts != null) {
                                            for (String part : parts) {
                                                // Each part is registered with the flag true, under
                                                // the same position and group as the full command.
                                                Vsr.AddCommandEx(vc.recognizer8kHandle, part, true,
                                                        item.position, DEFAULT_GROUP_ID);
                                                if (LangResourceHelper.is16kEngineSupported()) {
                                                    Vsr.AddCommandEx(vc.recognizer16kHandle, part, true,
                                                            item.position, DEFAULT_GROUP_ID);
                                                }
                                            }
                                        }
                                    }
                                }  // if (item.text != null && item.text.length() > 0)
                            }  // ~ for (SearchState item : items)
                            }  // ~ synchronized (vc.lock)

                            final long ADD_FINISH_TIME = SystemClock.elapsedRealtime();
                            Logger.debug("Add %d commands use %d ms.",
                                    items.size(),
                                    ADD_FINISH_TIME - DUMP_ITEM_FINISH_TIME);
                        }
                    }  // if (!cancelled) {
                }  // ~ if ((vc.recognizer8kHandle == 0) || (vc.recognizer16kHandle == 0))
            }  // ~ if (!cancelled)

            // prepare for SD training
            if (sdIndexCount > 0) {
                // indexTable is replaced only when SD items were found; otherwise the previous
                // table stays.
                indexTable = new int[2][sdIndexCount];
                System.arraycopy(SD_OFFSETS, 0, indexTable[0], 0, sdIndexCount);
                System.arraycopy(SD_SIZES, 0, indexTable[1], 0, sdIndexCount);
            }
        }  // sync on RecognitionController.class
    }

    /**
     * Wait background thread finish work. Caller can't continue
     * until background task finished.
     */
    protected final void waitForLoad() {
        while ((thread != null) && thread.isAlive()) {
            // The join is retried after an interrupt, so this never returns while the thread is
            // alive.
            try { thread.join(); } catch (InterruptedException ignored) {}
        }
    }

    /**
     * Cancel this task.
     */
    protected final void cancel() {
        cancelled = true;
    }

    /**
     * Shuffle the commands and pick up to 30 of them for SD training.
     *
     * @return 2-D array: [0] for offsets of commands, [1] for sizes of commands, so [0:1] are about the same command.
     */
    final int[][] pickRandomCommands() {
        // With no table, or an empty one, REAL_SIZE is 0 and the method returns null.
        final int CMD_SIZE = ((indexTable != null) && (indexTable[0] != null))
                ? indexTable[0].length : 0;
        final int MAX_NUM_ITEMS = 30;
        final int REAL_SIZE = Math.min(CMD_SIZE, MAX_NUM_ITEMS);
        int[][] trainIndices = null;

        if ((indexTable != null) && (REAL_SIZE > 0)) {
            synchronized (indexTable) {
                int tmpId, tmpSize;
                Random random = new Random();
                int x;
                // Every position is swapped with a random one from the whole range. Offsets and
                // sizes are swapped together so each pair stays aligned. Then the first min(n, 30)
                // pairs are copied out: 45 recorded give 30, 12 give 12.
                for (int i = CMD_SIZE - 1; i >= 0; i--) {
                    // One generator serves every round.
                    x = random.nextInt(CMD_SIZE);
                    if (x != i) {
                        tmpId = indexTable[0][i];
                        tmpSize = indexTable[1][i];
                        indexTable[0][i] = indexTable[0][x];
                        indexTable[1][i] = indexTable[1][x];
                        indexTable[0][x] = tmpId;
                        indexTable[1][x] = tmpSize;
                    }
                }  // ~ for (...)

                trainIndices = new int[2][REAL_SIZE];
                System.arraycopy(indexTable[0], 0, trainIndices[0], 0, REAL_SIZE);
                System.arraycopy(indexTable[1], 0, trainIndices[1], 0, REAL_SIZE);
            }
        }

        return trainIndices;
    }
}

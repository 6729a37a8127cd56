/*
 * Stores lists of SearchState records as one binary file per object type in the app's files
 * directory, reads them back, and patches single flag bytes in place. It also keeps trained model
 * and voice blobs in a content provider, keyed by object type and full id. Types are the single
 * bits 1 to 32, and several methods take a mask and walk those six bits in turn. saveObjects
 * writes the sections that loadObjectsFromBin reads, and the flag editors seek to byte offsets
 * derived from that same layout. The hidden byte of an entry marks that provider data is expected:
 * addTrainedData sets it, deleteTrainedData clears it, and the readers drop it in memory when no
 * row is found. Instance methods are synchronized on the instance. saveObjects and the static
 * synchronized helpers also share the class lock.
 */
package com.prilaren.cvc.config2;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.prilaren.voicecommander.VoiceCommanderApplication;
import com.prilaren.trainingdb.TrainedContract;
import com.prilaren.utility.BinaryDataFile;
import com.prilaren.utility.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

public class DatabaseManager {

    /**
     * Caches a positive result of allFilesExist. Once it holds true, later calls return true
     * without looking at the disk.
     */
    private static boolean binFilesVerified = false;
    private LocalBroadcastManager broadcastManager;
    private Context context = null;

    /**
     * The broadcast manager is obtained once here and is used only by requestRescan.
     */
    public DatabaseManager(Context c) {
        this.context = c;
        this.broadcastManager = LocalBroadcastManager.getInstance(c);
    }

    public static void initialize() {
    }

    /**
     * Checks the files for types 1, 2, 4, 8, 16 and 32 in that order and returns false at the
     * first missing one. The flag is set to true before the loop, so a clean pass leaves it
     * cached.
     */
    public static boolean allFilesExist(Context context) {
        if (!binFilesVerified) {
            binFilesVerified = true;
            int dbType = 1;
            do {
                String bfname = getDbFilePath(context, dbType);
                // A null path counts as present. None of the six bit values reaches the default
                // branch of getDbFilePath, so every pass here has a real path.
                if (bfname == null || new File(bfname).exists()) {
                    dbType <<= 1;
                } else {
                    binFilesVerified = false;
                    return binFilesVerified;
                }
            } while (dbType < 64);
            return binFilesVerified;
        }
        return binFilesVerified;
    }

    /**
     * Maps one single-bit type to its file. For example, 4 gives "<filesDir>/VCMusic.bin". A
     * combined mask such as 3, or 0, falls to the default branch, logs an error and yields null.
     */
    private static String getDbFilePath(Context context, int objType) {
        String path = context.getFilesDir().getAbsolutePath();
        switch (objType) {
            case 1:
                return path + "/VCName.bin";
            case 2:
                return path + "/VCApp.bin";
            case 4:
                return path + "/VCMusic.bin";
            case 8:
                return path + "/VCAlbum.bin";
            case 16:
                return path + "/VCArtist.bin";
            case 32:
                return path + "/VCPlaylist.bin";
            default:
                Logger.error("getDBNameFromType() : Invalid object type");
                return null;
        }
    }

    /**
     * Takes a single type and not a mask. A value such as 6 gets a null path and returns false.
     * Being static synchronized, this method holds the same class lock that saveObjects takes
     * while writing.
     */
    public static synchronized boolean dbFileExists(Context context, int TypeMask) {
        String bfname = getDbFilePath(context, TypeMask);
        if (bfname == null) {
            return false;
        }
        return new File(bfname).exists();
    }

    /**
     * Returns the newest lastModified among the existing files whose bits are set in mask, or 0 if
     * none exist. For example, mask 5 checks VCName.bin and VCMusic.bin and keeps the larger
     * timestamp.
     */
    public static synchronized long getDbFileTime(Context context, int mask) {
        long ft = 0;
        int msk = 1;
        do {
            if ((mask & msk) > 0) {
                String bfname = getDbFilePath(context, msk);
                if (bfname != null) {
                    File bf = new File(bfname);
                    if (bf.exists()) {
                        long val = bf.lastModified();
                        if (val > ft) {
                            ft = val;
                        }
                    }
                }
            }
            msk <<= 1;
        } while (msk < 64);
        Logger.debug("[getDBFileTime] last time =%d", ft);
        return ft;
    }

    /**
     * Accepts values that use only bits 0 to 5, except the full mask 63. For example, 3 gives
     * (3|63)=63 and 3!=63, so it is accepted. 64 gives 127, so it is rejected, and 63 is rejected
     * by the second test. Zero and multi-bit values such as 3 also pass.
     */
    private static boolean isValidObjectType(int type) {
        return (type | 63) == 63 && type != 63;
    }

    /**
     * Sends a local broadcast carrying the affected type. Readers and flag editors call it when a
     * file reports 32768 or more entries, instead of processing that file.
     */
    private void requestRescan(int objType) {
        Intent intent = new Intent();
        intent.setAction("DatabaseMgr.Action.Rescan");
        intent.putExtra("DatabaseMgr.Extra.DBtype", objType);
        this.broadcastManager.sendBroadcast(intent);
    }

    // File layout: version, count, ids, enabled flags, hidden flags, texts, type specific keys, readOnly (has phone) flags
    public final synchronized void saveObjects(ArrayList<SearchState> vals, int objType) {
        // An invalid type is rejected before the old file is touched.
        String bfname = getDbFilePath(this.context, objType);
        if (bfname == null) {
            Logger.error("saveDBObj2Bin() : Invalid parameter");
            return;
        }
        File file = new File(bfname);
        // The old file is removed first, so the new file is written from a fresh start. The
        // boolean result of delete is ignored.
        file.delete();
        if (vals != null) {
            // Sorts the caller's list in place. Type 2 uses KeyComparator and the other types use
            // IndexComparator. The resulting order fixes each entry's slot index in every section,
            // and updateObjectFlags and clearObjectFlags address flags by that slot.
            Collections.sort(vals, objType == 2 ? new KeyComparator() : new IndexComparator());
        }
        // The class lock is taken on top of the instance lock. This serialises writers in
        // different DatabaseManager instances, and also serialises this write with dbFileExists
        // and getDbFileTime.
        synchronized (DatabaseManager.class) {
            BinaryDataFile bf = null;
            try {
                bf = new BinaryDataFile(file, "rw", 8192);
                // The file is written as version 4. Every reader accepts any version from 3
                // upward.
                bf.writeInt(4);
                if (vals == null || vals.size() == 0) {
                    // A null or empty list produces an 8-byte file holding only the header.
                    // loadObjectsFromBin then returns an empty list for it.
                    bf.writeInt(0);
                } else {
                    bf.writeInt(vals.size());
                    Iterator<SearchState> it = vals.iterator();
                    while (it.hasNext()) {
                        // Only the raw offset is stored, without the per-type base. Readers add
                        // getIdOffset(type) to rebuild the full id.
                        bf.writeInt(it.next().offset);
                    }
                    Iterator<SearchState> it2 = vals.iterator();
                    while (it2.hasNext()) {
                        // One byte per entry, starting right after the id table at byte
                        // 4*(count+2). setAllFlags, clearObjectFlags and updateObjectFlags seek to
                        // that offset.
                        if (it2.next().enabled) {
                            bf.writeByte(1);
                        } else {
                            bf.writeByte(0);
                        }
                    }
                    Iterator<SearchState> it3 = vals.iterator();
                    while (it3.hasNext()) {
                        // The hidden bytes follow the enabled bytes, so entry i's hidden byte sits
                        // at 4*(count+2)+count+i.
                        if (it3.next().hidden) {
                            bf.writeByte(1);
                        } else {
                            bf.writeByte(0);
                        }
                    }
                    Iterator<SearchState> it4 = vals.iterator();
                    while (it4.hasNext()) {
                        SearchState obj = it4.next();
                        // A null text is stored as "", so it comes back from the loader as an
                        // empty string rather than null.
                        if (obj.text != null) {
                            bf.writeUTF(obj.text);
                        } else {
                            bf.writeUTF("");
                        }
                    }
                    Iterator<SearchState> it5;
                    // Each type writes its key section with its own field count. The key is cast
                    // to the class that type expects. A cast failure here lands in the Throwable
                    // catch below, which logs it. The finally block then flushes and closes
                    // whatever was already written.
                    switch (objType) {
                        case 2:
                            it5 = vals.iterator();
                            while (it5.hasNext()) {
                                // Type 2 writes second before first. loadObjectsFromBin reads them
                                // back in the same order.
                                NamePair name = (NamePair) it5.next().key;
                                if (name != null) {
                                    if (name.second != null) {
                                        bf.writeUTF(name.second);
                                    } else {
                                        bf.writeUTF("");
                                    }
                                    if (name.first != null) {
                                        bf.writeUTF(name.first);
                                    } else {
                                        bf.writeUTF("");
                                    }
                                } else {
                                    bf.writeUTF("");
                                    bf.writeUTF("");
                                }
                            }
                            break;
                        case 4:
                            it5 = vals.iterator();
                            while (it5.hasNext()) {
                                FileEntry fe = (FileEntry) it5.next().key;
                                // Numbers are stored as decimal strings through writeUTF. The
                                // loader parses them back with Long.decode and Integer.decode.
                                bf.writeUTF(String.valueOf(fe.timestamp));
                                if (fe.path != null) {
                                    bf.writeUTF(fe.path);
                                } else {
                                    bf.writeUTF("");
                                }
                                if (fe.name != null) {
                                    bf.writeUTF(fe.name);
                                } else {
                                    bf.writeUTF("");
                                }
                                if (fe.hash != null) {
                                    bf.writeUTF(fe.hash);
                                } else {
                                    bf.writeUTF("");
                                }
                                bf.writeUTF(String.valueOf(fe.size));
                            }
                            break;
                        case 8:
                            it5 = vals.iterator();
                            while (it5.hasNext()) {
                                Tagged tagged = (Tagged) it5.next().key;
                                // The index is written as text, then the label, matching the two
                                // reads in the type 8 branch of the loader.
                                bf.writeUTF(String.valueOf(tagged.index));
                                if (tagged.label != null) {
                                    bf.writeUTF(tagged.label);
                                } else {
                                    bf.writeUTF("");
                                }
                            }
                            break;
                        case 16:
                            it5 = vals.iterator();
                            while (it5.hasNext()) {
                                IntPair intpair = (IntPair) it5.next().key;
                                // Two decimal strings per entry, low then high.
                                bf.writeUTF(String.valueOf(intpair.low));
                                bf.writeUTF(String.valueOf(intpair.high));
                            }
                            break;
                        case 32:
                            it5 = vals.iterator();
                            while (it5.hasNext()) {
                                SearchState obj = it5.next();
                                if (obj.key != null) {
                                    // Type 32 keys are written as plain strings.
                                    bf.writeUTF((String) obj.key);
                                } else {
                                    bf.writeUTF("");
                                }
                            }
                            break;
                        // Type 1 has no key section, so its readOnly bytes follow the text section
                        // directly.
                        default:
                            break;
                    }
                    // The readOnly bytes are the last section. The loader reads them after the key
                    // section.
                    Iterator<SearchState> it6 = vals.iterator();
                    while (it6.hasNext()) {
                        if (it6.next().readOnly) {
                            bf.writeByte(1);
                        } else {
                            bf.writeByte(0);
                        }
                    }
                }
            } catch (Throwable th) {
                Logger.warn("saveDBObj2Bin failed ", th);
            } finally {
                if (bf != null) {
                    try {
                        // The buffer is flushed before close so that buffered bytes reach the
                        // file.
                        bf.flushBuffer();
                        bf.closeFile();
                    } catch (Exception e) {
                        Logger.warn("saveDBObj2Bin failed ", e);
                    }
                }
            }
        }
    }

    /**
     * Overwrites every enabled byte of one type's file with a single write. Files below version 3
     * or with no entries are left alone. A getDbFilePath null for an invalid type makes the File
     * constructor throw NullPointerException, which is caught and logged. The method returns 0 in
     * every case.
     */
    public final synchronized int setAllFlags(int objType, boolean enabled) {
        long startTime = SystemClock.elapsedRealtime();
        BinaryDataFile bf = null;
        try {
            bf = new BinaryDataFile(new File(getDbFilePath(this.context, objType)), "rw", 2048);
            int ver = bf.readInt();
            int num = bf.readInt();
            if (ver >= 3 && num > 0) {
                // Uses the same 32768 limit as the loaders. A larger file is not edited and a
                // rescan broadcast is sent instead.
                if (num < 32768) {
                    byte[] flags = new byte[num];
                    if (enabled) {
                        Arrays.fill(flags, (byte) 1);
                    } else {
                        Arrays.fill(flags, (byte) 0);
                    }
                    // Enabled flags follow the header and the id table
                    bf.seekTo(4L * (num + 2));
                    bf.write(flags, 0, num);
                } else {
                    requestRescan(objType);
                }
            }
        } catch (Exception e) {
            Logger.info("", e);
        } finally {
            if (bf != null) {
                try {
                    bf.flushBuffer();
                    bf.closeFile();
                } catch (Exception e) {
                    Logger.info("changePropertyFlag() failed during close ", e);
                }
            }
        }
        Logger.debug("changeSelectAll() use %d ms.", SystemClock.elapsedRealtime() - startTime);
        return 0;
    }

    /**
     * Changes only the enabled byte and leaves the hidden byte as it is. The return value is true
     * only when the id was found in the file.
     */
    public final boolean setObjectFlag(int objType, int objID, boolean enabled) {
        return updateObjectFlags(objType, objID, true, enabled, false, false);
    }

    /**
     * Works on the type 1 file only. Each id in objIDs is compared with full ids, meaning stored
     * offset plus 268435456. Ids not in the file are skipped silently. For duplicates in the
     * table, only the first matching slot is cleared.
     */
    public final synchronized void clearObjectFlags(int[] objIDs) {
        BinaryDataFile bf = null;
        try {
            bf = new BinaryDataFile(new File(getDbFilePath(this.context, 1)), "rw", 2048);
            int idOffset = getIdOffset(1);
            int ver = bf.readInt();
            int num = bf.readInt();
            if (ver >= 3 && num > 0) {
                if (num < 32768) {
                    int[] ids = new int[num];
                    for (int i = 0; i < num; i++) {
                        // After the 8-byte header the file pointer sits at the id table, so num
                        // sequential reads load every id.
                        ids[i] = bf.readInt() + idOffset;
                    }
                    for (int i = 0; i < objIDs.length; i++) {
                        for (int pos = 0; pos < num; pos++) {
                            if (ids[pos] == objIDs[i]) {
                                // Worked example: for num=3 and a match at slot 1, the enabled
                                // byte is at 4*5+1=21. The seek is needed because the pointer has
                                // already passed the id table.
                                bf.seekTo(4L * (num + 2) + pos);
                                bf.write(0);
                                break;
                            }
                        }
                    }
                } else {
                    requestRescan(1);
                }
            }
        } catch (Exception e) {
            Logger.info("", e);
        } finally {
            if (bf != null) {
                try {
                    bf.flushBuffer();
                    bf.closeFile();
                } catch (Exception e) {
                    Logger.info("changePropertyFlag() failed during close ", e);
                }
            }
        }
    }

    /**
     * Scans the id table linearly and stops at the first slot whose full id equals objID. Enabled
     * and hidden can be changed independently. Each is written only when its change flag is set.
     */
    private synchronized boolean updateObjectFlags(int objType, int objID, boolean changeEnabled, boolean enabled,
            boolean changeHidden, boolean hidden) {
        long startTime = SystemClock.elapsedRealtime();
        boolean ret = false;
        BinaryDataFile bf = null;
        try {
            bf = new BinaryDataFile(new File(getDbFilePath(this.context, objType)), "rw", 2048);
            int idOffset = getIdOffset(objType);
            int ver = bf.readInt();
            int num = bf.readInt();
            if (ver >= 3 && num > 0) {
                if (num < 32768) {
                    int pos = 0;
                    while (true) {
                        // Reaching num without a match turns pos into -1, which sends the method
                        // to the "not found" log below.
                        if (pos >= num) {
                            pos = -1;
                            break;
                        }
                        if (bf.readInt() + idOffset == objID) {
                            break;
                        }
                        pos++;
                    }
                    if (pos >= 0) {
                        if (changeEnabled) {
                            // The sequential id reads left the pointer inside the id table, so an
                            // absolute seek is needed. Worked example: for num=4 and pos=2,
                            // enabled is at 4*6+2=26.
                            bf.seekTo(4L * (num + 2) + pos);
                            if (enabled) {
                                bf.write(1);
                            } else {
                                bf.write(0);
                            }
                        }
                        if (changeHidden) {
                            // The hidden byte lies num bytes past the enabled byte. With num=4 and
                            // pos=2 it is at 30.
                            bf.seekTo(4L * (num + 2) + num + pos);
                            if (hidden) {
                                bf.write(1);
                            } else {
                                bf.write(0);
                            }
                        }
                        ret = true;
                    } else {
                        Logger.info("changePropertyFlag(%d) : Fail to find object ID = %d",
                                objType, objID);
                    }
                } else {
                    requestRescan(objType);
                }
            }
        } catch (Exception e) {
            Logger.info("", e);
        } finally {
            if (bf != null) {
                try {
                    bf.flushBuffer();
                    bf.closeFile();
                } catch (Exception e) {
                    Logger.info("changePropertyFlag() failed during close ", e);
                }
            }
        }
        Logger.debug("changeProperty() use %d ms.", SystemClock.elapsedRealtime() - startTime);
        // True once the object was found and its flags were written.
        return ret;
    }

    /**
     * Marks the object enabled and hidden in its bin file, then upserts its model and voice blobs
     * into the provider under (object_type, object_id). The result of updateObjectFlags is not
     * checked, so the provider row is written whether or not the id was found in the file.
     */
    public final synchronized boolean addTrainedData(int objType, int index, int[] modelData, byte[] voiceData) {
        if (this.context == null) {
            return false;
        }
        if (!isValidObjectType(objType)) {
            Logger.error("addTrainedData() : Invalid object type");
            return false;
        }
        if (index == 0) {
            Logger.error("addTrainedData() : Parameter objectID could not be 0");
            return false;
        }
        if (modelData == null || voiceData == null) {
            Logger.error("addTrainedData() : Parameter model and voice could not be null");
            return false;
        }
        ContentValues cv = new ContentValues();
        Cursor cursor = null;
        try {
            updateObjectFlags(objType, index, true, true, true, true);
            cv.clear();
            cv.put("object_type", Integer.valueOf(objType));
            // The int model is packed into bytes for the blob column. The readers turn it back
            // into ints with bytesToInts.
            cv.put("model_data", LangResourceHelper.intsToBytes(modelData, modelData.length));
            cv.put("voice_data", voiceData);
            cursor = VoiceCommanderApplication.getDataProvider(this.context).query(TrainedContract.trainedUri, null, String.format("%s=%s AND %s=%s", "object_type", Integer.valueOf(objType), "object_id", Integer.valueOf(index)));
            // No matching row means an insert, and object_id is added only then. An update already
            // selects by object_id, so it does not need that column in the values.
            if (cursor.getCount() == 0) {
                cv.put("object_id", Integer.valueOf(index));
                VoiceCommanderApplication.getDataProvider(this.context).insert(TrainedContract.trainedUri, cv);
            } else {
                VoiceCommanderApplication.getDataProvider(this.context).update(TrainedContract.trainedUri, cv, String.format("%s=%s AND %s=%s", "object_type", Integer.valueOf(objType), "object_id", Integer.valueOf(index)));
            }
            return true;
        } catch (Exception e) {
            Logger.info("", e);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes the provider row or rows for (objType, index). The hidden flag is cleared only when
     * at least one row was removed, and the enabled flag is left unchanged. Returns true when the
     * delete call succeeds, even if it matched nothing.
     */
    public final synchronized boolean deleteTrainedData(int objType, int index) {
        boolean ret;
        if (this.context == null) {
            ret = false;
        } else if (isValidObjectType(objType)) {
            if (index == 0) {
                Logger.error("deleteTrainedData() : Parameter objectID could not be ");
                ret = false;
            } else {
                try {
                    int rows = VoiceCommanderApplication.getDataProvider(this.context).delete(TrainedContract.trainedUri, String.format("%s=%s AND %s=%s", "object_type", Integer.valueOf(objType), "object_id", Integer.valueOf(index)));
                    Logger.debug("%d rows deleted", rows);
                    if (rows != 0) {
                        updateObjectFlags(objType, index, false, false, true, false);
                    }
                    ret = true;
                } catch (Exception e) {
                    Logger.info("", e);
                    ret = false;
                }
            }
        } else {
            Logger.error("deleteTrainedData() : Invalid object type");
            ret = false;
        }
        return ret;
    }

    /**
     * Concatenates getObjectsOfType results for each bit set in tmask, from 1 up to 32. For
     * example, tmask 6 loads type 2 and then type 4. If an exception occurs, the objects gathered
     * so far are returned and the remaining types are skipped. A null context gives null rather
     * than an empty list.
     */
    public final synchronized ArrayList<SearchState> getAllObjects(int tmask, boolean includeEx) {
        ArrayList<SearchState> ret = new ArrayList<>();
        if (this.context == null) {
            return null;
        }
        Logger.debug("[getAllObjectEx] Object types : 0x%s", Integer.toBinaryString(tmask));
        int t = 1;
        do {
            if ((tmask & t) > 0) {
                try {
                    Iterator<SearchState> it = getObjectsOfType(t, includeEx).iterator();
                    while (it.hasNext()) {
                        ret.add(it.next());
                    }
                } catch (Exception e) {
                    Logger.warn("[getAllObjectEx] ", e);
                    return ret;
                }
            }
            t <<= 1;
        } while (t < 64);
        return ret;
    }

    /**
     * Returns an empty list, not null, for a null context, an invalid type, or a file that could
     * not be loaded. With includeEx, each hidden entry is completed from the provider. Its model
     * ints go into indices and its voice blob into data. An entry with no row has hidden cleared
     * in the returned object only; the file keeps its byte.
     */
    public final synchronized ArrayList<SearchState> getObjectsOfType(int type, boolean includeEx) {
        ArrayList<SearchState> ret = new ArrayList<>();
        if (this.context != null) {
            if (!isValidObjectType(type)) {
                Logger.error("getAllObject() : Invalid object type");
            } else {
                ArrayList<SearchState> loaded = loadObjectsFromBin(type);
                if (loaded != null) {
                    // The provider is queried only for hidden entries, so a call with includeEx
                    // true costs one query per hidden entry.
                    if (includeEx && loaded.size() > 0) {
                        Cursor cursor = null;
                        Iterator<SearchState> it = loaded.iterator();
                        while (it.hasNext()) {
                            SearchState ss = it.next();
                            if (ss.hidden) {
                                try {
                                    // The query uses bufferSize as the object type and position as the
                                    // full id, matching what addTrainedData stored.
                                    cursor = VoiceCommanderApplication.getDataProvider(this.context).query(TrainedContract.trainedUri, null, String.format("%s=%s AND %s=%s", "object_type", Integer.valueOf(ss.bufferSize), "object_id", Integer.valueOf(ss.position)));
                                    // A missing row only flips the in-memory flag. Nothing here
                                    // rewrites the bin file.
                                    if (cursor == null || cursor.getCount() == 0) {
                                        ss.hidden = false;
                                    } else {
                                        cursor.moveToFirst();
                                        byte[] mdl = cursor.getBlob(cursor.getColumnIndexOrThrow("model_data"));
                                        ss.indices = LangResourceHelper.bytesToInts(mdl, mdl.length);
                                        ss.data = cursor.getBlob(cursor.getColumnIndexOrThrow("voice_data"));
                                    }
                                } catch (Exception e) {
                                    Logger.info("[getAllObject] ", e);
                                } finally {
                                    if (cursor != null) {
                                        cursor.close();
                                        cursor = null;
                                    }
                                }
                            }
                        }
                    }
                    ret = loaded;
                }
            }
        }
        return ret;
    }

    /**
     * The type argument is handed to getAllObjects as a mask, so several types can be searched at
     * once. The result has one slot per requested id, in request order. Ids that are not found get
     * null slots.
     */
    public final synchronized SearchState[] getObjects(int type, int[] objIDs, boolean includeEx) {
        SearchState[] ret;
        if (this.context == null) {
            ret = null;
        } else if (objIDs == null || objIDs.length == 0) {
            Logger.error("getObjects() : Parameter objectIDs could not be 0");
            ret = null;
        } else {
            ArrayList<SearchState> objs = getAllObjects(type, includeEx);
            if (objs.size() == 0) {
                Logger.error("getObjects() : no object");
                ret = null;
            } else {
                // One probe object is reused for every lookup, and only its position changes.
                SearchState searchObj = new SearchState();
                Cursor cursor = null;
                IndexComparator comp = new IndexComparator();
                ret = new SearchState[objIDs.length];
                // binarySearch requires the list to be sorted by the same comparator it is given,
                // so the list is sorted here with comp.
                Collections.sort(objs, comp);
                for (int i = 0; i < objIDs.length; i++) {
                    // Only position is set on the probe, so a match depends on IndexComparator
                    // ordering by that field.
                    searchObj.position = objIDs[i];
                    int pos = Collections.binarySearch(objs, searchObj, comp);
                    // A negative result from binarySearch means the id is absent. The slot is left
                    // null instead of using the insertion point.
                    if (pos < 0) {
                        ret[i] = null;
                    } else {
                        ret[i] = objs.get(pos);
                        if (includeEx && ret[i].hidden) {
                            try {
                                // The hidden entry is completed from the provider here just as
                                // getObjectsOfType does, except that this happens only for the ids
                                // that were requested.
                                cursor = VoiceCommanderApplication.getDataProvider(this.context).query(TrainedContract.trainedUri, null, String.format("%s=%s AND %s=%s", "object_type", Integer.valueOf(ret[i].bufferSize), "object_id", Integer.valueOf(ret[i].position)));
                                if (cursor == null || cursor.getCount() == 0) {
                                    ret[i].hidden = false;
                                } else {
                                    cursor.moveToFirst();
                                    byte[] mdl = cursor.getBlob(cursor.getColumnIndexOrThrow("model_data"));
                                    ret[i].indices = LangResourceHelper.bytesToInts(mdl, mdl.length);
                                    ret[i].data = cursor.getBlob(cursor.getColumnIndexOrThrow("voice_data"));
                                }
                            } catch (Exception e) {
                                Logger.info("", e);
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                    cursor = null;
                                }
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Looks up a single id among type 1 objects only. It returns null when the type 1 list is
     * empty or the id is not present.
     */
    public final SearchState getObject(int objID, boolean includeEx) {
        SearchState[] ret = getObjects(1, new int[]{objID}, includeEx);
        if (ret != null) {
            return ret[0];
        }
        return null;
    }

    /**
     * Fills only the voice blob, and only when data is still null. indices is never touched here.
     * A state that is null or not hidden is ignored, and a missing provider row clears hidden in
     * memory.
     */
    public final synchronized void loadVoiceData(SearchState state) {
        Cursor cursor = null;
        if (state != null && state.hidden) {
            try {
                cursor = VoiceCommanderApplication.getDataProvider(this.context).query(TrainedContract.trainedUri, null, String.format("%s=%s AND %s=%s", "object_type", Integer.valueOf(state.bufferSize), "object_id", Integer.valueOf(state.position)));
                if (cursor == null || cursor.getCount() == 0) {
                    state.hidden = false;
                } else {
                    cursor.moveToFirst();
                    if (state.data == null) {
                        state.data = cursor.getBlob(cursor.getColumnIndexOrThrow("voice_data"));
                    }
                }
            } catch (Exception e) {
                Logger.info("", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Reads only the 8-byte header. It returns 0 for an invalid type, a missing file, a version
     * below 3, or a read error. Unlike the loaders, it applies no 32768 limit, so a large count is
     * returned as stored.
     */
    public final synchronized int getObjectCount(int objType) {
        int num = 0;
        String bfname = getDbFilePath(this.context, objType);
        if (bfname == null) {
            Logger.error("getObjectCount() : Invalid object type");
        } else {
            File file = new File(bfname);
            if (file.exists()) {
                BinaryDataFile bf = null;
                try {
                    bf = new BinaryDataFile(file, "r", 2048);
                    int ver = bf.readInt();
                    int count = bf.readInt();
                    if (ver < 3) {
                        Logger.debug("getObjectCount file version not match");
                    } else {
                        num = count;
                    }
                } catch (Exception e) {
                    Logger.warn("getObjectCount failed ", e);
                } finally {
                    if (bf != null) {
                        try {
                            bf.closeFile();
                        } catch (Exception e) {
                            Logger.warn("getObjectCount failed ", e);
                        }
                    }
                }
                return num;
            }
            Logger.error("getObjectCount(%d) : %s  is not exist.", objType, bfname);
        }
        return num;
    }

    // Object ids of each type start at their own base value
    private static int getIdOffset(int type) {
        switch (type) {
            case 1:
                return 268435456;
            case 2:
                return 536870912;
            case 4:
                return 805306368;
            case 8:
                return 1073741824;
            case 16:
                return 1342177280;
            case 32:
                return 1610612736;
            default:
                return 0;
        }
    }

    /**
     * Returns null for an invalid type, a missing file, a count of 32768 or more (after sending a
     * rescan broadcast), or any read error. It returns an empty list when the version is below 3
     * or the count is not positive. Each entry records its type in bufferSize and its full id in
     * position, which the provider queries use later.
     */
    private synchronized ArrayList<SearchState> loadObjectsFromBin(int type) {
        ArrayList<SearchState> ret = null;
        long startTime = SystemClock.elapsedRealtime();
        String bfname = getDbFilePath(this.context, type);
        if (bfname == null) {
            Logger.error("getObjsfromBin() : Invalid object type");
        } else {
            File file = new File(bfname);
            if (!file.exists()) {
                Logger.error("getObjsfromBin(%d) : %s is not exist.", type, bfname);
            } else {
                BinaryDataFile bf = null;
                int num = 0;
                try {
                    bf = new BinaryDataFile(file, "r", 8192);
                    int ver = bf.readInt();
                    num = bf.readInt();
                    if (ver >= 3 && num > 0) {
                        if (num < 32768) {
                            ret = new ArrayList<>(num);
                            int idOffset = getIdOffset(type);
                            for (int i = 0; i < num; i++) {
                                SearchState ss = new SearchState();
                                // The raw offset is kept as it is, and the full id is derived from
                                // it on the next lines.
                                ss.offset = bf.readInt();
                                ss.bufferSize = type;
                                ss.position = ss.offset + idOffset;
                                ret.add(ss);
                            }
                            for (int i = 0; i < num; i++) {
                                ret.get(i).enabled = bf.readByteValue() == 1;
                            }
                            for (int i = 0; i < num; i++) {
                                ret.get(i).hidden = bf.readByteValue() == 1;
                            }
                            // Sections are read in the same order saveObjects writes them: ids,
                            // enabled, hidden, text, type-specific key, readOnly. Changing either
                            // side alone misaligns every later field.
                            for (int i = 0; i < num; i++) {
                                ret.get(i).text = bf.readUTF();
                            }
                            switch (type) {
                                case 2:
                                    for (int i = 0; i < num; i++) {
                                        NamePair name = new NamePair();
                                        name.second = bf.readUTF();
                                        name.first = bf.readUTF();
                                        ret.get(i).key = name;
                                    }
                                    break;
                                case 4:
                                    for (int i = 0; i < num; i++) {
                                        FileEntry fe = new FileEntry();
                                        // These parse the decimal strings that saveObjects
                                        // produced with String.valueOf. A malformed value throws
                                        // NumberFormatException, which is caught below.
                                        fe.timestamp = Long.decode(bf.readUTF());
                                        fe.path = bf.readUTF();
                                        fe.name = bf.readUTF();
                                        fe.hash = bf.readUTF();
                                        fe.size = Integer.decode(bf.readUTF());
                                        ret.get(i).key = fe;
                                    }
                                    break;
                                case 8:
                                    for (int i = 0; i < num; i++) {
                                        Tagged tagged = new Tagged();
                                        tagged.index = Integer.decode(bf.readUTF());
                                        tagged.label = bf.readUTF();
                                        ret.get(i).key = tagged;
                                    }
                                    break;
                                case 16:
                                    for (int i = 0; i < num; i++) {
                                        IntPair intpair = new IntPair();
                                        intpair.low = Integer.decode(bf.readUTF());
                                        intpair.high = Integer.decode(bf.readUTF());
                                        ret.get(i).key = intpair;
                                    }
                                    break;
                                case 32:
                                    for (int i = 0; i < num; i++) {
                                        ret.get(i).key = bf.readUTF();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            for (int i = 0; i < num; i++) {
                                ret.get(i).readOnly = bf.readByteValue() == 1;
                            }
                        } else {
                            requestRescan(type);
                        }
                    } else {
                        ret = new ArrayList<>();
                    }
                } catch (Throwable th) {
                    Logger.debug("getObjsfromBin failed ", th);
                    ret = null;
                } finally {
                    if (bf != null) {
                        try {
                            bf.closeFile();
                        } catch (Exception e) {
                            Logger.debug("getObjsfromBin failed ", e);
                        }
                    }
                }
                // num is the count read from the header. It is logged even when ret ended up null.
                Logger.debug("getObjsfromBin(%d) has %d items, use %d ms.", type, num,
                        SystemClock.elapsedRealtime() - startTime);
            }
        }
        return ret;
    }
}

/*
 * Keeps the global settings as static fields backed by a single record in the "fenlera.settings"
 * record store. load reads that record, or writes defaults when there is none; save writes the
 * fields back, updating the record or adding it; reset deletes the store and loads the defaults
 * again. The getters return whatever was last loaded or set, so load should run before they are
 * used. Store access is reference-counted through openStore and closeStore.
 */
package fenlera;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Represents global settings
public final class Settings {

    // Holds a single record with the settings
    private static RecordStore store = null;

    // Counts how many times the store was opened
    private static int openCount = 0;

    private static boolean latinX;

    private static boolean latin4;

    private static boolean skipSigns;

    private static int historySize;

    private static boolean swapKeys;

    private static boolean ownPhonebook;

    private Settings() {
    }

    public static int getHistorySize() {
        return historySize;
    }

    public static void setHistorySize(int _historySize) {
        // Only negatives are rejected; no upper bound is checked here.
        if (_historySize < 0) throw new IllegalArgumentException();
        Settings.historySize = _historySize;
    }

    public static boolean getLatin4() {
        return latin4;
    }

    public static void setLatin4(boolean _latin4) {
        Settings.latin4 = _latin4;
    }

    public static boolean getLatinX() {
        return latinX;
    }

    public static void setLatinX(boolean _latinX) {
        Settings.latinX = _latinX;
    }

    public static boolean getSkipSigns() {
        return skipSigns;
    }

    public static void setSkipSigns(boolean _skipSigns) {
        Settings.skipSigns = _skipSigns;
    }

    public static boolean getSwapKeys() {
        return swapKeys;
    }

    public static void setSwapKeys(boolean _swapKeys) {
        Settings.swapKeys = _swapKeys;
    }

    public static boolean getOwnPhonebook() {
        return ownPhonebook;
    }

    public static void setOwnPhonebook(boolean _ownPhonebook) {
        Settings.ownPhonebook = _ownPhonebook;
    }

    public static void load() throws RecordStoreException {
        byte[] bytes = null;

        openStore();
        try {
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            try {
                // Reads at most one record; a second record means the layout is not the expected
                // one and fails with RecordStoreException.
                if (enumeration.hasNextElement()) {
                    bytes = enumeration.nextRecord();
                    if (enumeration.hasNextElement())
                        throw new RecordStoreException();   // Something must be wrong if there're more
                }
            }
            finally {
                enumeration.destroy();
            }
        }
        finally {
            closeStore();
        }

        // An empty store gets the defaults, including a history size of 10, which are saved at
        // once so the record exists from then on.
        if (bytes == null) {   // There's no settings, initialize them
            latinX = false;
            latin4 = false;
            skipSigns = false;
            historySize = 10;
            swapKeys = false;
            ownPhonebook = false;
            Settings.save();
            return;
        }

        try {
            DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(bytes));
            try {
                // Fields are read in the exact order save writes them; changing one side alone
                // shifts every later value.
                latinX = dataIn.readBoolean();
                latin4 = dataIn.readBoolean();
                skipSigns = dataIn.readBoolean();
                historySize = dataIn.readInt();
                swapKeys = dataIn.readBoolean();
                ownPhonebook = dataIn.readBoolean();
            }
            finally {
                dataIn.close();
            }
        }
        catch(IOException e) {
            throw new RuntimeException();
        }
    }

    public static void save() throws RecordStoreException {
        // Layout is three booleans, an int, then two booleans: 1+1+1+4+1+1 = 9 bytes.
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        try {
            try {
                o.writeBoolean(latinX);
                o.writeBoolean(latin4);
                o.writeBoolean(skipSigns);
                o.writeInt(historySize);
                o.writeBoolean(swapKeys);
                o.writeBoolean(ownPhonebook);
            }
            finally {
                o.close();
            }
        }
        catch(IOException e) {
            throw new RuntimeException();
        }
        byte[] ar = bo.toByteArray();

        openStore();
        try {
            int recId = -1;
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            try {
                if (enumeration.hasNextElement()) {
                    recId = enumeration.nextRecordId();
                    if (enumeration.hasNextElement())
                        throw new RecordStoreException();   // Something must be wrong if there're more
                }
            }
            finally {
                enumeration.destroy();
            }

            // With no record recId stays -1 and a new record is added; otherwise the single record
            // is overwritten in place.
            if (recId < 0)
                store.addRecord(ar, 0, ar.length);
            else
                store.setRecord(recId, ar, 0, ar.length);
        }
        finally {
            closeStore();
        }
    }

    /**
     * Closes the handle if open so the store can be deleted, then reopens it when callers still
     * hold an open count, keeping openCount matched with a live handle. load then finds no record
     * and writes the defaults.
     */
    public static void reset() throws RecordStoreException {
        if (store != null && openCount > 0)
            store.closeRecordStore();
        RecordStore.deleteRecordStore("fenlera.settings");
        if (openCount > 0)
            store = RecordStore.openRecordStore("fenlera.settings", true);
        Settings.load();
    }

    /**
     * The first call opens or creates the store; nested calls only raise the count.
     */
    private static void openStore() throws RecordStoreException {
        if (openCount <= 0) {
            store = RecordStore.openRecordStore("fenlera.settings", true);
            openCount = 1;
        }
        else {
            openCount++;
        }
    }

    /**
     * Only the release of the last open closes the handle; with openCount at zero this does
     * nothing.
     */
    private static void closeStore() throws RecordStoreException {
        if (openCount > 1) {
            openCount--;
        }
        else if (openCount == 1) {
            store.closeRecordStore();
            store = null;
            openCount = 0;
        }
    }
}

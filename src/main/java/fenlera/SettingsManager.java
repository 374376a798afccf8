package fenlera;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Settings storage manager.
 */
public final class SettingsManager {
    // Record store internal variables
    private static final String RS_NAME = "fenlera.settings";
    /**
     * The handle is non-null only while rsOpen is above zero.
     */
    private static RecordStore rs = null;
    /**
     * This counts rsOpen calls not yet matched by rsClose. The store is physically closed only
     * when the count falls from 1 to 0.
     */
    private static int rsOpen = 0;
    
    /** Use text smiles */
    private static boolean useX;
    
    /** Use 4-th DPad button for hardware shift */
    private static boolean use4;
    
    /** Omit soft sign */
    private static boolean omitSoftSign;
    
    /** Suggestions history capacity */
    private static int historySize;
    
    /** Swap accept / back buttons */
    private static boolean swapButtons;

    /** Enable interaction with phonebook */
    private static boolean enablePhonebook;
    

    /** Default value for <em>useX</em> property */
    public static final boolean DEFAULT_USE_X = false;

    /** Default value for <em>use4</em> property */
    public static final boolean DEFAULT_USE_4 = false;

    /** Default value for <em>omitSoftSign</em> property */
    public static final boolean DEFAULT_OMIT_SOFT_SIGN = false;
    
    /** Default value for <em>historySize</em> property */
    public static final int DEFAULT_HISTORY_SIZE = 10;
    
    /** Default value for <em>swapButtons</em> property */
    public static final boolean DEFAULT_SWAP_BUTTONS = false;
    
    /** Default value for <em>enablePhonebook</em> property */
    public static final boolean DEFAULT_ENABLE_PHONEBOOK = false;
    
    
    // Class cannot be instantiated
    private SettingsManager() { }
    
    /**
     * @return Suggestions capacity
     */
    public static int getHistorySize() {
        return historySize;
    }

    /**
     * Set suggestions capacity
     * @param historySize New capacity
     */
    public static void setHistorySize(int historySize) {
        // Only negatives are rejected here; the upper limit of 99 is enforced by SettingsForm.
        if (historySize < 0) throw new IllegalArgumentException();
        SettingsManager.historySize = historySize;
    }

    /**
     * Is 4-th DPad button used for hardware shift
     * @return Flag
     */
    public static boolean isUse4() {
        return use4;
    }

    /**
     * Set 4-th DPad button using for hardware shift
     * @param use4 New flag state
     */
    public static void setUse4(boolean use4) {
        SettingsManager.use4 = use4;
    }

    /**
     * Are text smiles used
     * @return Flag
     */
    public static boolean isUseX() {
        return useX;
    }

    /**
     * Set text smiles using
     * @param useX New flag state
     */
    public static void setUseX(boolean useX) {
        SettingsManager.useX = useX;
    }

    /**
     * @return <code>true</code> if soft sign will be omited
     */
    public static boolean isOmitSoftSign() {
        return omitSoftSign;
    }

    /**
     * Set soft sign omitting flag
     * @param omitSoftSign New flag state
     */
    public static void setOmitSoftSign(boolean omitSoftSign) {
        SettingsManager.omitSoftSign = omitSoftSign;
    }

    /**
     * Are accept and back buttons swapped
     * @return Swap backs buttons flag
     */
    public static boolean isSwapButtons() {
        return swapButtons;
    }
    
    /**
     * Set swap back buttons flag
     * @param swapButtons Flag value
     */
    public static void setSwapButtons(boolean swapButtons) {
        SettingsManager.swapButtons = swapButtons;
    }

    /**
     * Is access to phonebook enabled
     * @return Enabled / disabled flag
     */
    public static boolean isPhonebookEnabled() {
        return enablePhonebook;
    }
    
    /**
     * Set enabled / disabled phonebook access flag
     * @param val Flag value
     */
    public static void setPhonebookEnabled(boolean val) {
        enablePhonebook = val;
    }

    /**
     * Is W mode enabled
     * @return W mode enabled
     */
    public static boolean isUseW() {
        // W and ultra mode are not held in this class or its record; they are delegated to
        // ModeSettings.
        return ModeSettings.isUseW();
    }

    /**
     * Set W mode usage
     * @param useW W mode usage value
     */
    public static void setUseW(boolean useW) {
        ModeSettings.setUseW(useW);
    }
    
    /**
     * Is ultra mode enabled
     * @return ultra mode enabled
     */
    public static boolean isUltraMode() {
        return ModeSettings.isUltraMode();
    }

    /**
     * Set ultra mode usage
     * @param ultraMode ultra mode usage value
     */
    public static void setUltraMode(boolean ultraMode) {
        ModeSettings.setUltraMode(ultraMode);
    }

    /**
     * Load settings
     * @throws RecordStoreException Load error
     */
    public static void load() throws RecordStoreException {
        // ModeSettings is loaded first, independently of this record.
        ModeSettings.load();
        byte[] data = null;
        rsOpen();
        try {
            final RecordEnumeration re = rs.enumerateRecords(null, null, false);
            try {
                // The store holds at most one record; a second one raises RecordStoreException.
                if (re.hasNextElement()) {
                    data = re.nextRecord();
                    if (re.hasNextElement()) {
                        throw new RecordStoreException();
                    }
                }
            } finally {
                re.destroy();
            }
        } finally {
            // The store is closed even when reading throws.
            rsClose();
        }
        
        // Check record presence
        if (data == null) {
            // Initialize default properties
            useX = DEFAULT_USE_X;
            // With no record, every field is reset to its default and save writes them, so the
            // next load reads one record. save runs after rsClose, when the nesting count is back
            // at zero.
            use4 = DEFAULT_USE_4;
            omitSoftSign = DEFAULT_OMIT_SOFT_SIGN;
            historySize = DEFAULT_HISTORY_SIZE;
            swapButtons = DEFAULT_SWAP_BUTTONS;
            enablePhonebook  = DEFAULT_ENABLE_PHONEBOOK;

            // Save to RMS
            save();
        } else {
            // Deserialize
            try {
                // Field order and types must match save exactly: three booleans, an int, then two
                // booleans, 9 bytes in all. A shorter record ends in EOFException, which is
                // rethrown as RuntimeException.
                DataInputStream dis = new DataInputStream(
                    new ByteArrayInputStream(data)
                );
                try {
                    // Read properties
                    useX = dis.readBoolean();
                    use4 = dis.readBoolean();
                    omitSoftSign = dis.readBoolean();
                    historySize = dis.readInt();
                    swapButtons = dis.readBoolean();
                    enablePhonebook = dis.readBoolean();
                } finally {
                    dis.close();
                }
            } catch (IOException ex) {
                throw new RuntimeException();
            }
        }
    }
    
    /**
     * Save settings
     * @throws RecordStoreException Save error
     */
    public static void save() throws RecordStoreException {
        ModeSettings.save();
        // Serialize settings
        byte[] data;
        // The layout is 1+1+1+4+1+1 = 9 bytes. A new field must be written and read at the same
        // position in both save and load.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(baos);
        try {
            try {
                // Store properties
                dos.writeBoolean(useX);
                dos.writeBoolean(use4);
                dos.writeBoolean(omitSoftSign);
                dos.writeInt(historySize);
                dos.writeBoolean(swapButtons);
                dos.writeBoolean(enablePhonebook);
            } finally {
                dos.close();
            }
        } catch (IOException ex) {
            throw new RuntimeException();
        }
        data = baos.toByteArray();

        // Save to RMS
        rsOpen();
        try {
            // Get record id
            int id = -1;
            // RMS record ids start at 1, so -1 marks "no record yet" and leads to addRecord below.
            final RecordEnumeration re = rs.enumerateRecords(null, null, false);
            try {
                if (re.hasNextElement()) {
                    id = re.nextRecordId();
                    if (re.hasNextElement()) {
                        throw new RecordStoreException();
                    }
                }
            } finally {
                re.destroy();
            }
            
            // Add or set record
            if (id < 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(id, data, 0, data.length);
            }
        } finally {
            rsClose();
        }
    }
    
    /**
     * Clear all settings
     * @throws RecordStoreException RMS Error
     */
    public static void clear() throws RecordStoreException {
        // deleteRecordStore fails on an open store. A store held open by an enclosing rsOpen is
        // therefore closed first and reopened afterwards, so later rsClose calls still have a
        // store to close.
        ModeSettings.clear();
        if (rs != null && rsOpen > 0) {
            rs.closeRecordStore();
        }
        RecordStore.deleteRecordStore(RS_NAME);
        if (rsOpen > 0) {
            rs = RecordStore.openRecordStore(RS_NAME, true);
        }
        // load recreates the single record from defaults.
        load();
    }

    
    // Re open record storage
    private static void rsOpen() throws RecordStoreException {
        // Only the first open reaches RMS; nested calls just increment the count.
        if (rsOpen <= 0) {
            rs = RecordStore.openRecordStore(RS_NAME, true);
            rsOpen = 1;
        } else {
            rsOpen++;
        }
    }

    // Close record storage
    private static void rsClose() throws RecordStoreException {
        // A call while the count is zero does nothing.
        if (rsOpen > 1) {
            rsOpen--;
        } else if (rsOpen == 1) {
            rs.closeRecordStore();
            rs = null;
            rsOpen = 0;
        }
    }
}

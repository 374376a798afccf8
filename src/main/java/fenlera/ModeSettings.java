/*
 * Keeps the W and ultra mode flags in static fields and persists them as one two-byte record in a
 * record store of their own. load reads that record, or, if the store is empty, sets both flags to
 * their defaults and calls save. save serializes both flags and adds the record or overwrites the
 * existing one. rsOpen and rsClose share a counter so nested opens reuse one store handle. The
 * setters change memory only, so a change survives only after save.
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

/**
 * W and ultra mode settings, kept in a record store of their own.
 */
class ModeSettings {
    // Record store internal variables
    private static final String RS_NAME = "fenlera.settings1";
    /**
     * Non-null only while rsOpen is at least 1.
     */
    private static RecordStore rs = null;
    /**
     * Count of outstanding rsOpen calls; the store is actually closed only when the count drops
     * from 1 to 0.
     */
    private static int rsOpen = 0;
    
    /** Use W mode */
    private static boolean useW;
    
    /** Use ultra mode */
    private static boolean ultraMode;


    /** Default value for <em>useW</em> property */
    private static final boolean DEFAULT_USE_W = false;
    
    /** Default value for <em>ultraMode</em> property */
    private static final boolean DEFAULT_ULTRA_MODE = false;
    

    // Class cannot be instantiated
    private ModeSettings() { }
    
    
    static boolean isUltraMode() {
        return ultraMode;
    }    
    
    static void setUltraMode(boolean val) {
        ultraMode = val;
    }

    static boolean isUseW() {
        return useW;
    }    
    
    static void setUseW(boolean val) {
        useW = val;
    }

    static void load() throws RecordStoreException {
        byte[] data = null;
        rsOpen();
        try {
            // The store is expected to hold at most one record, so finding a second one fails the
            // load with RecordStoreException.
            final RecordEnumeration re = rs.enumerateRecords(null, null, false);
            try {
                if (re.hasNextElement()) {
                    data = re.nextRecord();
                    if (re.hasNextElement()) {
                        throw new RecordStoreException();
                    }
                }
            } finally {
                // Destroying the enumeration in the inner finally releases it before rsClose can
                // close the store beneath it.
                re.destroy();
            }
        } finally {
            rsClose();
        }
        
        // Check record presence
        if (data == null) {
            // Initialize default properties
            useW = DEFAULT_USE_W;
            ultraMode = DEFAULT_ULTRA_MODE;

            // Save to RMS
            save();
        } else {
            // Deserialize
            try {
                // Byte layout is useW then ultraMode, matching the write order in save; changing
                // one side requires changing the other.
                DataInputStream dis = new DataInputStream(
                    new ByteArrayInputStream(data)
                );
                try {
                    // Read properties
                    useW = dis.readBoolean();
                    ultraMode = dis.readBoolean();
                } finally {
                    dis.close();
                }
            } catch (IOException ex) {
                // A record shorter than two bytes ends here as an unchecked exception; useW may
                // already hold the first byte's value.
                throw new RuntimeException();
            }
        }
    }
    
    static void save() throws RecordStoreException {
        // Serialize settings
        byte[] data;
        // Serializing into memory first means the store is never opened if writing the bytes
        // fails.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(baos);
        try {
            try {
                // Store properties
                dos.writeBoolean(useW);
                dos.writeBoolean(ultraMode);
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
            // id stays -1 for an empty store, so the first save adds a record and later saves
            // overwrite it, keeping exactly one record.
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
    
    static void clear() throws RecordStoreException {
        // The open handle is closed first so that deleteRecordStore can remove the store.
        if (rs != null && rsOpen > 0) {
            rs.closeRecordStore();
        }
        RecordStore.deleteRecordStore(RS_NAME);
        // If callers still hold opens, a fresh empty store is reopened so their later rsClose has
        // a handle to close; the counter is left unchanged.
        if (rsOpen > 0) {
            rs = RecordStore.openRecordStore(RS_NAME, true);
        }
    }

    
    // Re open record storage
    private static void rsOpen() throws RecordStoreException {
        if (rsOpen <= 0) {
            // Passing true creates the store on first use.
            rs = RecordStore.openRecordStore(RS_NAME, true);
            rsOpen = 1;
        } else {
            rsOpen++;
        }
    }

    // Close record storage
    private static void rsClose() throws RecordStoreException {
        // With a count of 0, an extra close does nothing.
        if (rsOpen > 1) {
            rsOpen--;
        } else if (rsOpen == 1) {
            rs.closeRecordStore();
            rs = null;
            rsOpen = 0;
        }
    }
}

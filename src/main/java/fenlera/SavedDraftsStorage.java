package fenlera;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Saves drafts to RMS and retrieves them when required
 */
public final class SavedDraftsStorage {
    // Record store internal variables
    private static final String RS_NAME = "fenlera.pb";
    private static RecordStore rs = null;
    /**
     * Nesting counter. Each rsOpen call must be paired with one rsClose, and only the outermost
     * close really closes the store. This lets addRecord call load, and deleteAll call
     * deleteRecord, while the store is already open.
     */
    private static int rsOpen = 0;

    /** All drafts */
    private static Vector items = null;

    
    // Re open record storage
    private static void rsOpen() throws RecordStoreException {
        if (rsOpen <= 0) {
            rs = RecordStore.openRecordStore(RS_NAME, true);
            rsOpen = 1;
        } else {
            rsOpen++;
        }
    }
        
    // Close record storage
    private static void rsClose() throws RecordStoreException {
        // A close with the counter already at zero does nothing.
        if (rsOpen > 1) {
            rsOpen--;
        } else if (rsOpen == 1) {
            rs.closeRecordStore();
            rs = null;
            rsOpen = 0;
        }
    }

    /**
     * Load all drafts
     * @throws RecordStoreException Load error
     */
    public static void load() throws RecordStoreException {
        // The list is replaced before reading, so an error part way through leaves only the drafts
        // read so far.
        items = new Vector();

        // Read all records
        rsOpen();
        try {
            // With no filter and no comparator the records come in no defined order; sort() orders
            // them afterwards.
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            try {
                // Load each
                while (re.hasNextElement()) {
                    int id = re.nextRecordId(); 
                    byte[] bytes = rs.getRecord(id);
                    try {
                        // Record layout is the writeUTF text (two-byte length, then modified
                        // UTF-8) followed by SERIALIZED_SIZE date bytes. It must match what
                        // addRecord writes.
                        DataInputStream dis = new DataInputStream(
                            new ByteArrayInputStream(bytes)
                        );
                        // Only a trimmed copy of the text is kept in memory; getFullText rereads
                        // the record when the whole text is needed.
                        try {
                            // Read text
                            String p0 = dis.readUTF();

                            // Read date
                            byte[] dateBuf = new byte[SerializableDate.SERIALIZED_SIZE];
                            dis.read(dateBuf, 0, dateBuf.length);
                            SerializableDate date = new SerializableDate(dateBuf);

                            // Add
                            items.addElement(new SavedDraft(p0, false, date, id));
                        } finally {
                            dis.close();
                        }
                    } catch (IOException ex) {
                        // One malformed record aborts the whole load unchecked; the finally blocks
                        // still destroy the enumeration and release the store.
                        throw new RuntimeException();
                    }
                }
            } finally {
                re.destroy();
            }
        } finally {
            rsClose();
        }

        // Sort by date ascending
        sort();
    }

    // Sort drafts list
    private static void sort() {
        final int len = items.size();
        // Selection sort by date, ascending. Each pass moves the earliest remaining draft to
        // position i with a single swap. Lists of zero or one item skip the loop.
        for (int i = 0; i < len - 1; i++) {
            // Search minimal
            int i1 = i;
            SavedDraft first = (SavedDraft)items.elementAt(i);
            SavedDraft s1 = first;
            for (int j = i + 1; j < len; j++) {
                SavedDraft s = (SavedDraft)items.elementAt(j);
                // Strict comparison keeps the first one found among equal dates.
                if (s.getDate().compareTo(s1.getDate()) < 0) {
                    i1 = j;
                    s1 = s;
                }
            }

            // Swap
            if (i != i1) {
                items.setElementAt(s1, i);
                items.setElementAt(first, i1);
            }
        }
    }

    /**
     * Unload all items
     */
    public static void unload() {
        items = null;
    }

    /**
     * Get items count
     * @return Items count
     */
    public static int getItemsCount() {
        return items.size();
    }

    /**
     * Get item info
     * @param index Item index
     * @return Item info
     */
    public static SavedDraft getItem(int index) {
        return (SavedDraft)items.elementAt(index);
    }

    /**
     * Get full text of item. Item is loading from RMS if short text only
     * stored in RAM.
     * @param index Item index
     * @return Item full text
     * @throws RecordStoreException RMS error
     */
    public static String getFullText(int index) throws RecordStoreException {
        SavedDraft s = (SavedDraft)items.elementAt(index);
        // Text is already cached in full, so the store is not touched.
        if (s.isFullText()) {
            return s.getText();
        }

        // Get record
        int recId = s.getId();
        byte[] bytes;
        rsOpen();
        try {
            // Only the leading UTF string of the record is needed here; the date bytes after it
            // are ignored.
            bytes = rs.getRecord(recId);
        } finally {
            rsClose();
        }

        // Deserialize
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
            try {
                // read full text
                String fullText = dis.readUTF();

                // Save full text to item
                s.setText(fullText, true);
                return fullText;
            } finally {
                dis.close();
            }
        } catch (Exception ex) {
            throw new RuntimeException();
        }
    }

    /**
     * Add new record
     * @param fullText SMS full text
     * @throws RecordStoreException RMS error
     */
    public static void addRecord(String fullText) throws RecordStoreException {
        // The store is opened before the reload so that load() nests inside this open. The list is
        // reloaded only if it is currently loaded.
        rsOpen();
        try {
            // Construct new record
            byte[] bytes;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                DataOutputStream dos = new DataOutputStream(baos);
                try {
                    // Save full text
                    dos.writeUTF(fullText);

                    // Get current date
                    Date date = new Date();
                    byte[] dateBytes = new SerializableDate(date).toByteArray();
                    dos.write(dateBytes, 0, dateBytes.length);
                } finally {
                    dos.close();
                }
            } catch (IOException ex) {
                throw new RuntimeException();
            }
            bytes = baos.toByteArray();

            // Add it
            rs.addRecord(bytes, 0, bytes.length);

            // Reload items
            if (items != null) load();
        } finally {
            rsClose();
        }
    }

    /**
     * Delete record and item associated with record
     * @param index Item index
     * @throws RecordStoreException Delete error.
     */
    public static void deleteRecord(int index) throws RecordStoreException {
        // The index is resolved before the store is touched, so an out-of-range index throws
        // before anything is deleted.
        int recId = ((SavedDraft)items.elementAt(index)).getId();
        rsOpen();
        try {
            // The in-memory item is removed only after the store deletion succeeds, so a failure
            // leaves list and store matching.
            rs.deleteRecord(recId);
        } finally {
            rsClose();
        }

        // delete item
        items.removeElementAt(index);
    }

    /**
     * Delete all records
     * @throws RecordStoreException Delete error
     */
    public static void deleteAll() throws RecordStoreException {
        // One outer open keeps the store open across every nested deleteRecord.
        rsOpen();
        try {
            while (items.size() > 0) {
                // Deleting from the end means no later elements shift. A failure stops part way,
                // with the list still matching the store.
                deleteRecord(items.size() - 1);
            }
        } finally {
            rsClose();
        }
    }


    /**
     * Stored draft info.
     */
    public static final class SavedDraft {
        /** Full text flag. Used for clean full text "on demand" */
        private boolean isFullText;
        /** SMS text (short, trimed or full) */
        private String text;
        /** Record id */
        private int id;
        /** Record date */
        private SerializableDate date;


        /**
         * Create new instance
         * @param text       Draft text
         * @param isFullText Full text flag
         * @param date       Draft date
         * @param id         Record id
         */
        public SavedDraft(String text, boolean isFullText, SerializableDate date, int id) {
            this.isFullText = isFullText;
            // When the text is not full, only its first TRIM_LEN characters plus "..." are kept.
            this.text = isFullText ? text : trimText(text);
            this.id = id;
            this.date = date;
        }

        /**
         * Get draft text
         * @return Draft text that can be short or full
         */
        public String getText() {
            return text;
        }

        /**
         * Get short text. Short text is a part of full text 
         * @return Short text
         */
        public String getShortText() {
            // Full text is trimmed on each call; text that is already short is returned as stored.
            return isFullText ? trimText(text) : text;
        }

        /**
         * @return Full text flag
         */
        public boolean isFullText() {
            return isFullText;
        }

        /**
         * Replace text
         * @param newText    New text
         * @param isFullText Full text flag
         */
        public void setText(String newText, boolean isFullText) {
            this.isFullText = isFullText;
            text = isFullText ? newText : trimText(newText);
        }

        /**
         * @return Draft saved date
         */
        public SerializableDate getDate() {
            return date;
        }

        /**
         * Get record id
         * @return Draft record id
         */
        public int getId() {
            return id;
        }

        /**
         * Set record id
         * @param newId New record id
         */
        public void setId(int newId) {
            id = newId;
        }

        /**
         * Trim text is used in short text
         * @param text Full text for trim
         * @return Trimed text
         */
        public static String trimText(String text) {
            // A 25-character text becomes its first 20 characters plus "...", 23 characters in
            // all. Texts of 20 characters or fewer come back unchanged.
            if (text.length() <= TRIM_LEN) return text;
            return text.substring(0, TRIM_LEN) + "...";
        }

        private static final int TRIM_LEN = 20;
    }
}

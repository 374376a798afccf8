/*
 * Keeps the page records of the "fenlera.pb" record store and a static list of PageEntry objects
 * built from them, sorted oldest first. Each record holds a UTF string followed by a 6-byte
 * Timestamp. getPageCount, getPage, loadText and removePage index into the list, so loadPages must
 * run first and those calls fail after unload. Store access goes through openStore and closeStore,
 * a shared reference count that lets nested calls reuse one open handle, as when addPage calls
 * loadPages or removeAll calls removePage.
 */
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

// Class that represents the RMS page store
public final class PageStore {

    private static RecordStore store = null;

    // Counts how many times the store was opened
    private static int openCount = 0;

    private static Vector pages = null;

    /**
     * Opens the store only on the first call and later calls just raise the count, so each call
     * must be matched by one closeStore.
     */
    private static void openStore() throws RecordStoreException {
        if (openCount <= 0) {
            store = RecordStore.openRecordStore("fenlera.pb", true);
            openCount = 1;
        }
        else {
            openCount++;
        }
    }

    /**
     * Closes the handle only when the last matching open is released; at zero it does nothing.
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

    // loads all pages into the pages vector
    public static void loadPages() throws RecordStoreException {
        // The list is replaced before the store is read, so a failure part way leaves a partial
        // list rather than the previous one.
        pages = new Vector();
        openStore();
        try {
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            try {
                while(enumeration.hasNextElement()) {
                    int id = enumeration.nextRecordId();
                    byte[] bytes = store.getRecord(id);
                    try {
                        DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(bytes));
                        try {
                            String title = dataInput.readUTF();
                            byte[] tb = new byte[6];
                            // Only the first UTF string and the next 6 bytes are read; the entry
                            // starts not loaded, with its title shortened.
                            dataInput.read(tb, 0, tb.length);
                            Timestamp timestamp = new Timestamp(tb);
                            PageEntry newPage = new PageEntry(title, false, timestamp, id);
                            pages.addElement(newPage);   // Add to the list
                        }
                        finally {
                            dataInput.close();
                        }
                    }
                    catch(IOException e) {
                        // Parsing IOExceptions become unchecked RuntimeExceptions, so callers only
                        // declare RecordStoreException.
                        throw new RuntimeException();
                    }
                }
            }
            finally {
                enumeration.destroy();
            }
        }
        finally {
            closeStore();
        }

        // Sort the page list
        sortPages();
    }

    /**
     * Orders the list by timestamp ascending: each pass finds the earliest entry in positions
     * i..size-1 and swaps it into i. With times 3, 1, 2 the first pass gives 1, 3, 2 and the
     * second gives 1, 2, 3.
     */
    private static void sortPages() {
        // Selection sort
        int size = pages.size();
        for (int i=0; i<size-1; i++) {
            int min_index = i;
            PageEntry original_min;
            PageEntry page = original_min = (PageEntry)pages.elementAt(i);
            for (int j=i+1; j<size; j++) {
                PageEntry p2 = (PageEntry)pages.elementAt(j);
                if (p2.getTimestamp().compareWith(page.getTimestamp()) < 0) {
                    min_index = j;
                    page = p2;
                }
            }
            if (i != min_index) {
                pages.setElementAt(page, i);
                pages.setElementAt(original_min, min_index);
            }
        }
    }

    public static void unload() {
        //pages dereference...
        pages = null;
    }

    public static int getPageCount() {
        return pages.size();
    }

    public static PageEntry getPage(int index) {
        return (PageEntry)pages.elementAt(index);
    }

    /**
     * Returns the full text for the entry at index, reading the record only on the first call;
     * afterwards the entry itself holds the full text.
     */
    public static String loadText(int index) throws RecordStoreException {
        PageEntry page = (PageEntry)pages.elementAt(index);

        if (page.isTextLoaded())
            return page.getTitle();

        int id = page.getRecordId();
        openStore();
        byte[] data;
        try {
            data = store.getRecord(id);
        }
        finally {
            closeStore();
        }

        try {
            DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(data));
            try {
                String text = dataIn.readUTF();
                page.setTitle(text, true);
                return text;
            }
            finally {
                dataIn.close();
            }
        }
        catch (Exception e) {
            throw new RuntimeException();
        }
    }

    // Adds a new page to the store
    public static void addPage(String title) throws RecordStoreException {
        openStore();
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            try {
                DataOutputStream dataOut = new DataOutputStream(byteOut);
                try {
                    dataOut.writeUTF(title);
                    // The record gets the current time, so after the reload the new page sorts
                    // after pages saved earlier.
                    Date date = new Date();
                    Timestamp timestamp = new Timestamp(date);
                    byte[] tb = timestamp.toBytes();
                    dataOut.write(tb, 0, tb.length);
                }
                finally {
                    dataOut.close();
                }
            }
            catch(IOException e) {
                throw new RuntimeException();
            }
            byte[] bytes = byteOut.toByteArray();
            store.addRecord(bytes, 0, bytes.length);
            // The list is rebuilt only when already loaded; this runs while the store is still
            // open, so loadPages reuses the handle.
            if (pages != null)
                loadPages();
        }
        finally {
            closeStore();
        }
    }

    public static void removePage(int index) throws RecordStoreException {
        // Find record id
        int id = ((PageEntry)pages.elementAt(index)).getRecordId();

        // Remove the page from the store
        openStore();
        try {
            store.deleteRecord(id);
        }
        finally {
            closeStore();
        }
        // The entry leaves the list only after the record is deleted, so a failed delete leaves
        // both in place.
        pages.removeElementAt(index);
    }

    public static void removeAll() throws RecordStoreException {
        openStore();
        try {
            // Removing from the end keeps the remaining indexes valid, and the outer open keeps
            // the store open across all the deletions.
            while (pages.size() > 0)
                removePage(pages.size()-1);
        }
        finally {
            closeStore();
        }
    }
}

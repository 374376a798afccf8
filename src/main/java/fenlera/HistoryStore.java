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
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Singleton class that provides access to the persistent storage that holds
 * history entries.
 */
public final class HistoryStore {
  /**
   * This flag is set when history persistent storage is enabled (i.e. this flag
   * is set after the initial call to {@link #setEnabled(boolean)}).
   */
  private static boolean enabled = false;

  /** Reference to the underlying storage for message headers. */
  private static RecordStore headerStore = null;

  /**
   * Current number of open requests to {@link #headerStore}. Initially it is
   * zero. When it's value is one, the storage is flushed and closed every time
   * the {@link #closeHeaderStore()} is called. When it's value is greater than
   * one, the storage remains open in {@link #closeHeaderStore()}.
   */
  private static int headerStoreUsers = 0;

  /** Reference to the underlying storage for message texts. */
  private static RecordStore textStore = null;

  /**
   * Current number of open requests to {@link #textStore}. Initially it is
   * zero. When it's value is one, the storage is flushed and closed every time
   * the {@link #closeTextStore()} is called. When it's value is greater than
   * one, the storage remains open in {@link #closeTextStore()}.
   */
  private static int textStoreUsers = 0;

  /**
   * Cache for the currently loaded entry headers. Once {@link
   * #loadEntries()} is called, this vector contains message headers that can be
   * read by {@link #getEntry(int)}. Use {@link #clearEntries()} to discard the
   * list of entries.
   */
  private static Vector entries = null;

  /**
   * Enables or disables history persistent storage. If history storage is
   * disabled, it is erased if still present. Adding history entries has no
   * effect when storage is disabled. This flag must be set before attempting
   * any persistent storage data manipulations.
   * @param enabled Value indicating whether history should be saved or not.
   */
  public static void setEnabled(boolean enabled) {
    // Disabling always erases, even if history was already disabled. Each step swallows its own
    // failure so one broken store does not stop the other being deleted.
    if (!enabled) {
      // Storage is cleared before disabling it. Note that we should supress
      // processing of any IO and I/O-related exceptions. That's true because
      // the validity of the history storages at this point is sort of
      // uncertain.
      entries = null;
      if (headerStore != null) try {
        // The count is zeroed before closing, so even if the close throws, the next open reopens
        // the store.
        headerStoreUsers = 0;
        headerStore.closeRecordStore();
        headerStore = null;
      } catch (Exception e) {}
      // Deletion is tried even when the store was not open here; a missing store is ignored.
      try {
        RecordStore.deleteRecordStore("fenlera.hheaders");
      } catch (Exception e) {}
      if (textStore != null) try {
        textStoreUsers = 0;
        textStore.closeRecordStore();
        textStore = null;
      } catch (Exception e) {}
      try {
        RecordStore.deleteRecordStore("fenlera.htexts");
      } catch (Exception e) {}
    }
    HistoryStore.enabled = enabled;
  }

  /**
   * @return Value indicating whether history storage is enabled.
   */
  public static boolean isEnabled() { return enabled; }

  /**
   * Request or reference access to the message header store. Finds the header
   * storage or creates it if it is not present. The storage is kept open until
   * {@link #closeHeaderStore()} is called for the same number of times as this
   * method.
   * @see #closeHeaderStore()
   * @see #headerStoreUsers
   */
  private static void openHeaderStore() throws RecordStoreException {
    // A count of zero or below means closed; only the outermost open calls openRecordStore,
    // creating the store if absent.
    if (headerStoreUsers <= 0) {
      // Try to allocate history storage.
      headerStore = RecordStore.openRecordStore("fenlera.hheaders", true);
      headerStoreUsers = 1;
    } else {
      ++headerStoreUsers;
    }
  }

  /**
   * Close access to the message header store. Flushes and closes the underlying
   * header storage if this is the same number of calls to this method as calls
   * to {@link #openHeaderStore()} or otherwise does nothing.
   * @see #openHeaderStore()
   * @see #headerStoreUsers
   */
  private static void closeHeaderStore() throws RecordStoreException {
    // At zero this does nothing, so an unmatched close is ignored.
    if (headerStoreUsers > 1) {
      --headerStoreUsers;
    } else if (headerStoreUsers == 1) {
      headerStore.closeRecordStore();
      headerStore = null;
      headerStoreUsers = 0;
    }
  }

  /**
   * Request or reference access to the message text store. Finds the text
   * storage or creates it if it is not present. The storage is kept open until
   * {@link #closeTextStore()} is called for the same number of times as this
   * method.
   * @see #closeTextStore()
   * @see #textStoreUsers
   */
  private static void openTextStore() throws RecordStoreException {
    if (textStoreUsers <= 0) {
      // Try to allocate history storage.
      textStore = RecordStore.openRecordStore("fenlera.htexts", true);
      textStoreUsers = 1;
    } else {
      ++textStoreUsers;
    }
  }

  /**
   * Close access to the message text store. Flushes and closes the underlying
   * text storage if this is the same number of calls to this method as calls to
   * {@link #openTextStore()} or otherwise does nothing.
   * @see #openTextStore()
   * @see #textStoreUsers
   */
  private static void closeTextStore() throws RecordStoreException {
    if (textStoreUsers > 1) {
      --textStoreUsers;
    } else if (textStoreUsers == 1) {
      textStore.closeRecordStore();
      textStore = null;
      textStoreUsers = 0;
    }
  }

  /**
   * Reads existing history entries. Reads history entry headers from the
   * persistent storage and puts them into memory. Call {@link #clearEntries()}
   * to free the memory in {@link #entries}. Use {@link #entryCount()} to check
   * the number of loaded history entries. Use {@link #getEntry(int)} to access
   * history entry headers and use {@link #readPrimaryText(int)} and {@link
   * #readSecondaryText(int)} to read message contents. Throws a
   * <code>RuntimeException</code> if history storage is disabled.
   */
  public static void loadEntries() throws RecordStoreException {
    if (!enabled) throw new RuntimeException();
    // The vector is set before the store is opened, so if opening or reading fails, entries is
    // non-null and holds what was read; trimToLimit then refuses to run until clearEntries.
    entries = new Vector();
    openHeaderStore();
    try {
      RecordEnumeration e = headerStore.enumerateRecords(null, null, false);
      try {
        while (e.hasNextElement()) {
          // The record id is kept in the entry so it can later be deleted by id.
          int id = e.nextRecordId();
          byte[] data = headerStore.getRecord(id);
          entries.addElement(new HistoryEntry(id, data));
        }
      } finally {
        e.destroy();
      }
    } finally {
      closeHeaderStore();
    }
    // RMS gives each added record an id one greater than the last, so descending id puts the
    // newest entry first.
    sortEntriesById();
  }

  /**
   * Discards current list of entry headers. After calling this method, {@link
   * #entryCount()}, {@link #getEntry(int)}, {@link #readPrimaryText(int)}, and
   * {@link #readSecondaryText(int)} methods cannot be called.
   * @see #loadEntries()
   */
  public static void clearEntries() { entries = null; }

  /**
   * @return Number of loaded history entries.
   * @see #loadEntries()
   */
  public static int entryCount() { return entries.size(); }

  /**
   * Access to a loaded message header by index. The first index is zero. Use
   * {@link #entryCount()} to find the index of the last entry. Use methods of
   * class {@link HistoryEntry} do obtain information about the entry.
   * @return History entry header object.
   * @see #loadEntries()
   */
  public static HistoryEntry getEntry(int index) {
    return (HistoryEntry)entries.elementAt(index);
  }

  /**
   * @return The text of the secondary message portion for the entry specified by
   * its index in the current list of loaded history entries.
   * @param index Index of the queried entry.
   * @see #loadEntries()
   */
  public static String readSecondaryText(int index) throws RecordStoreException {
    // Index is into the loaded entries; requires loadEntries since the last clearEntries.
    HistoryEntry he = (HistoryEntry)entries.elementAt(index);
    int id = he.getSecondaryId();
    String text;
    openTextStore();
    try {
      byte[] record = textStore.getRecord(id);
      try {
        text = decodeString(record);
      } catch (IOException e) {
        // A record that is not a length-prefixed UTF string becomes an unchecked exception; the
        // finally still closes the store.
        throw new RuntimeException();
      }
    } finally {
      closeTextStore();
    }
    return text;
  }

  /**
   * @return The text of the primary message portion for the entry specified by
   * its index in the current list of loaded history entries.
   * @param index Index of the queried entry.
   * @see #loadEntries()
   */
  public static String readPrimaryText(int index) throws RecordStoreException {
    HistoryEntry he = (HistoryEntry)entries.elementAt(index);
    int id = he.getPrimaryId();
    String text;
    openTextStore();
    try {
      byte[] record = textStore.getRecord(id);
      try {
        text = decodeString(record);
      } catch (IOException e) {
        throw new RuntimeException();
      }
    } finally {
      closeTextStore();
    }
    return text;
  }

  /**
   * Removes an entry from the currently loaded list of entries as well as from
   * the persistent storage.
   * @param index Index of the entry to remove.
   * @see #loadEntries()
   */
  public static void removeEntry(int index) throws RecordStoreException {
    // Find the header.
    HistoryEntry heToDelete = (HistoryEntry)entries.elementAt(index);
    // Remove the header from the list.
    entries.removeElementAt(index);
    // Remove the entry from the header storage.
    openHeaderStore();
    try {
      // The entry is already gone from the list, so if this delete throws, memory and storage
      // disagree until the next load.
      headerStore.deleteRecord(heToDelete.getId());
    } finally {
      closeHeaderStore();
    }
    // Remove the entry associated with the header from the text storage.
    openTextStore();
    try {
      textStore.deleteRecord(heToDelete.getSecondaryId());
      // Equal texts were stored as one record under both ids; deleting it twice would fail with an
      // invalid record id.
      if (heToDelete.getPrimaryId() != heToDelete.getSecondaryId()) {
        textStore.deleteRecord(heToDelete.getPrimaryId());
      }
    } finally {
      closeTextStore();
    }
    // Reload the list of entries from the storage.
    loadEntries();
  }

  /**
   * Removes all history store items.
   */
  public static void resetStores() throws RecordStoreException {
    // The counters are kept, so callers holding an open/close pair stay balanced: each open store
    // is closed, deleted and recreated empty.
    if (entries != null) entries.removeAllElements();
    // RMS refuses to delete an open store, so each is closed first; one close suffices because
    // this class opens it only once.
    if (textStoreUsers > 0 && textStore != null) textStore.closeRecordStore();
    if (headerStoreUsers > 0 && headerStore != null) {
      headerStore.closeRecordStore();
    }
    try {
      // Only a missing store is ignored; any other failure propagates, leaving stores closed with
      // their counters unchanged.
      RecordStore.deleteRecordStore("fenlera.hheaders");
    } catch (RecordStoreNotFoundException e) {}
    try {
      RecordStore.deleteRecordStore("fenlera.htexts");
    } catch (RecordStoreNotFoundException e) {}
    // Reopen the storages that were open before.
    if (headerStoreUsers > 0) {
      headerStore = RecordStore.openRecordStore("fenlera.hheaders", true);
    }
    if (textStoreUsers > 0) {
      textStore = RecordStore.openRecordStore("fenlera.htexts", true);
    }
  }

  /**
   * Creates history entry and stores it to persistent storage. Does nothing if
   * history storage is disabled.
   * @param p Primary message portion.
   * @param s Secondary message portion.
   * @param name Name of the remote side.
   */
  public static void addEntry(String s, String p, String name)
    throws RecordStoreException {
    // With history disabled nothing is stored and no error is raised.
    if (!enabled) return;
    int id;
    openTextStore();
    try {
      // Allocate storage for the header.
      ByteArrayOutputStream relay = new ByteArrayOutputStream();
      try {
        DataOutputStream dataRelay = new DataOutputStream(relay);
        try {
          // The header layout is this write order: UTF name, timestamp bytes, then the record ids
          // of s and p as ints.
          dataRelay.writeUTF(name);
          // Add timestamp.
          dataRelay.write(new Timestamp(new Date()).toBytes());
          // Add text contents.
          byte[] data = encodeString(s);
          // The text record is added before the header exists, so a later failure leaves a text
          // record no header refers to.
          id = textStore.addRecord(data, 0, data.length);
          // Add references to the text contents in the text storage.
          dataRelay.writeInt(id);
          // Equal texts are stored once and the same id written twice; removal compares the two
          // ids to avoid a double delete.
          if (s.equals(p)) {
            // Same ID for both portions.
            dataRelay.writeInt(id);
          } else {
            data = encodeString(p);
            dataRelay.writeInt(textStore.addRecord(data, 0, data.length));
          }
        } finally {
          dataRelay.close();
        }
      } catch (IOException e) { throw new RuntimeException(); }
      byte[] data = relay.toByteArray();
      // Store the header.
      openHeaderStore();
      try {
        // The header store opens while the text store is still open, so trimToLimit's opens only
        // raise both counts. trimToLimit throws if entries are loaded, so addEntry must not run
        // then.
        headerStore.addRecord(data, 0, data.length);
        // Limit history storage contents.
        trimToLimit();
      } finally {
        closeHeaderStore();
      }
    } finally {
      closeTextStore();
    }
  }

  /**
   * Discards oldest history messages until there are no more than {@link
   * SettingsManager#getHistorySize()} messages left. Throws a
   * <code>RuntimeException</code> if history entries are currently loaded.
   */
  public static void trimToLimit() throws RecordStoreException {
    // Callers must clearEntries before trimming.
    if (entries != null) throw new RuntimeException();
    // Load a list of headers from the store.
    openHeaderStore();
    try {
      // Get the current number of entries.
      int currCount = headerStore.getNumRecords();
      // Example: 12 headers and a limit of 10 delete the 2 with the smallest ids.
      int limit = SettingsManager.getHistorySize();
      // The only thing that should be done at this step is to delete old
      // data if the allowed number of entries is exceeded.
      if (currCount > limit) {
        openTextStore();
        try {
          // This vector lists record IDs in the header storage.
          Vector rids = new Vector();
          RecordEnumeration e = headerStore.enumerateRecords(
            null, null, false
          );
          try {
            while (e.hasNextElement()) {
              rids.addElement(new Integer(e.nextRecordId()));
            }
          } finally {
            e.destroy();
          }
          // A count that changed between the two reads is treated as an error.
          if (rids.size() != currCount) throw new RuntimeException();
          // Sort the record IDs in ascending order.
          for (int i = 0; i < currCount - 1; ++i) {
            // Ascending id is oldest first, because RMS ids increase.
            int selectedIdx = i;
            int minId = ((Integer)rids.elementAt(i)).intValue();
            for (int j = i + 1; j < currCount; ++j) {
              int rid = ((Integer)rids.elementAt(j)).intValue();
              if (rid < minId) {
                selectedIdx = j;
                minId = rid;
              }
            }
            if (selectedIdx != i) {
              Object temp = rids.elementAt(i);
              rids.setElementAt(rids.elementAt(selectedIdx), i);
              rids.setElementAt(temp, selectedIdx);
            }
          }
          // Delete old data.
          for (int i = 0; i < currCount - limit; ++i) {
            // Texts are deleted before the header, using the ids stored in it; a failure partway
            // leaves earlier deletions done.
            int rid = ((Integer)rids.elementAt(i)).intValue();
            HistoryEntry he = new HistoryEntry(
              rid,
              headerStore.getRecord(rid)
            );
            textStore.deleteRecord(he.getPrimaryId());
            if (he.getPrimaryId() != he.getSecondaryId()) {
              textStore.deleteRecord(he.getSecondaryId());
            }
            headerStore.deleteRecord(rid);
          }
        } finally {
          closeTextStore();
        }
      }
    } finally {
      closeHeaderStore();
    }
  }

  /**
   * Encodes string into UTF-8 byte array.
   * @param s String to encode.
   * @return Encoded byte array.
   * @throws IOException If I/O error has occured.
   */
  private static byte[] encodeString(String s) throws IOException {
    ByteArrayOutputStream relay = new ByteArrayOutputStream();
    DataOutputStream dataRelay = new DataOutputStream(relay);
    try {
      // writeUTF prefixes a 2-byte length and uses modified UTF-8: "abc" becomes 5 bytes. Text
      // whose encoding exceeds 65535 bytes throws UTFDataFormatException.
      dataRelay.writeUTF(s);
    } finally {
      dataRelay.close();
    }
    return relay.toByteArray();
  }

  /**
   * Decodes string from UTF-8 byte array. Each array must contain an integer
   * number of UTF-8 array elements. Otherwise, IO exception may be thrown.
   * @param data Byte array to decode.
   * @return Decoded string.
   * @throws IOException If I/O error has occured.
   */
  private static String decodeString(byte[] data) throws IOException {
    DataInputStream relay = new DataInputStream(new ByteArrayInputStream(data));
    try {
      // Reads the 2-byte length, then that many bytes; trailing bytes are ignored.
      return relay.readUTF();
    } finally {
      relay.close();
    }
  }

  /**
   * Sorts history entries in the {@link #entries} array in the descending order of
   * {@link HistoryEntry#getId() id}s. Assumes that {@link #entries} is not
   * <code>null</code>.
   */
  private static void sortEntriesById() {
    // Sort by id (in reverse order).
    for (int i = 0, currSize = entries.size(); i < currSize - 1; ++i) {
      // Select.
      HistoryEntry he = (HistoryEntry)entries.elementAt(i), selected = he;
      int selectedIdx = i, selectedId = he.getId();
      for (int j = i + 1; j < currSize; ++j) {
        HistoryEntry he2 = (HistoryEntry)entries.elementAt(j);
        int id = he2.getId();
        // Picks the largest remaining id each pass, giving descending order.
        if (id > selectedId) {
          selectedIdx = j;
          selectedId = id;
          selected = he2;
        }
      }
      // Swap.
      if (i != selectedIdx) {
        entries.setElementAt(selected, i);
        entries.setElementAt(he, selectedIdx);
      }
    }
  }
}

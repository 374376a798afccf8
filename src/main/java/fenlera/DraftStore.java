package fenlera;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Singleton class that provides access to the draft message persistent storage
 * facility. Draft is an unfinished message that was started by the user but
 * hasn't been sent yet.
 */
public final class DraftStore {
  /** Reference to the underlying persistent storage. */
  private static RecordStore draftStore = null;

  /** Current number of open requests to <code>draftStore</code>. */
  private static int openCount = 0;

  /**
   * Reads and returns the existing draft message. Returns an empty string if
   * the draft storage is empty.
   */
  public static String readDraft() throws RecordStoreException {
    byte[] result = null;
    openDraftStore();
    try {
      // Null filter and comparator list every record in no set order. Only whether a record exists
      // matters here.
      RecordEnumeration e = draftStore.enumerateRecords(null, null, false);
      try {
        // A second record makes the read fail instead of picking one at random. Saving an empty
        // draft deletes every record and clears this state.
        if (e.hasNextElement()) {
          result = e.nextRecord();
          // Draft storage should contain at most one record.
          if (e.hasNextElement()) throw new RecordStoreException();
        }
      } finally {
        e.destroy();
      }
    } finally {
      // The store is closed before decoding, so a bad record never keeps it open.
      closeDraftStore();
    }
    if (result == null) return "";
    String draft;
    try {
      // Any decoding failure gives an empty draft, and the bad record stays in the store until the
      // next save.
      DataInputStream relay = new DataInputStream(
        new ByteArrayInputStream(result)
      );
      try {
        draft = relay.readUTF();
      } finally {
        relay.close();
      }
    } catch (Exception ex) {
      // Something is wrong with the data format.
      return "";
    }
    return draft;
  }

  /**
   * Saves new draft message. Old draft messages are completely replaced. If
   * <code>draft</code> is an empty string or <code>null</code> the previous
   * contents of the draft storage is discarded and the storage is left empty.
   */
  public static void saveDraft(String draft) throws RecordStoreException {
    if (draft == null || draft.equals("")) {
      // IDs are collected first and deleted only after the enumeration is destroyed, so no record
      // is removed while it is being walked.
      Vector recordIds = new Vector();
      openDraftStore();
      try {
        RecordEnumeration e = draftStore.enumerateRecords(null, null, false);
        try {
          while (e.hasNextElement()) recordIds.addElement(
            new Integer(e.nextRecordId())
          );
        } finally {
          e.destroy();
        }
        for (Enumeration e2 = recordIds.elements(); e2.hasMoreElements(); ) {
          draftStore.deleteRecord(((Integer)e2.nextElement()).intValue());
        }
      } finally {
        closeDraftStore();
      }
      return;
    }
    // Encode a new record.
    byte[] newRecord;
    {
      // Encoding happens before the store is opened, so a draft too long for writeUTF fails
      // without touching stored data.
      ByteArrayOutputStream relay = new ByteArrayOutputStream();
      DataOutputStream dataRelay = new DataOutputStream(relay);
      try {
        try {
          dataRelay.writeUTF(draft);
        } finally {
          dataRelay.close();
        }
      } catch (Exception ex) {
        throw new RuntimeException();
      }
      newRecord = relay.toByteArray();
    }
    openDraftStore();
    try {
      // Find the existing record and replace it, or add a new one.
      int firstId = -1;
      RecordEnumeration e = draftStore.enumerateRecords(null, null, false);
      try {
        // With more than one record present, nothing is written. Only clearing the store recovers
        // from this.
        if (e.hasNextElement()) {
          firstId = e.nextRecordId();
          // Draft storage should contain at most one record.
          if (e.hasNextElement()) throw new RecordStoreException();
        }
      } finally {
        e.destroy();
      }
      // Record store IDs start at 1, so -1 marks that no record was found.
      if (firstId >= 0) {
        draftStore.setRecord(firstId, newRecord, 0, newRecord.length);
      } else {
        draftStore.addRecord(newRecord, 0, newRecord.length);
      }
    } finally {
      closeDraftStore();
    }
  }

  /**
   * Tries to open the underlying persistent storage. Creates the storage file
   * if necessary. As multiple clients may be accessing the storage
   * simultaneously, keeps a count of pending requests.
   */
  private static void openDraftStore() throws RecordStoreException {
    // Each open must be matched by one closeDraftStore in a finally block, or the store stays
    // open.
    if (openCount <= 0) {
      draftStore = RecordStore.openRecordStore("fenlera.draft", true);
      openCount = 1;
    } else {
      ++openCount;
    }
  }

  /**
   * Tries to close the underlying persistent storage. The storage is actually
   * closed only when there are no pending clients.
   */
  private static void closeDraftStore() throws RecordStoreException {
    // A close with no open pending does nothing.
    if (openCount > 1) {
      --openCount;
    } else if (openCount == 1) {
      draftStore.closeRecordStore();
      draftStore = null;
      openCount = 0;
    }
  }
}

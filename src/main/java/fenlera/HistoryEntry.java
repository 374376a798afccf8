package fenlera;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Message header data and text references present in the history storage. See
 * {@link HistoryStore} for more information.
 */
public final class HistoryEntry {
  /** Timestamp of the message. */
  private Timestamp date;

  /** Name of the remote side. */
  private String title;

  /** Record ID of the primary message portion in the text data store. */
  private int primaryId;

  /** Record ID of the secondary message portion in the text data store. */
  private int secondaryId;

  /** Unique entry ID that identifies this entry in the entry storage. */
  private int id;

  /**
   * @return Timestamp of the message.
   */
  public final Timestamp getDate() { return date; }

  /**
   * @return Unique entry ID that identifies this entry in the entry storage.
   */
  public final int getId() { return id; }

  /**
   * @return Name of the remote side.
   */
  public final String getTitle() { return title; }

  /**
   * @return Record ID of the secondary message portion in the text data store.
   */
  public final int getSecondaryId() { return secondaryId; }

  /**
   * @return Record ID of the primary message portion in the text data store.
   */
  public final int getPrimaryId() { return primaryId; }

  /**
   * Reconstruct a history entry object from a binary data.
   * @param id Entry ID maintained by the underlying record store.
   * @param data Entry data extracted from the record store.
   */
  public HistoryEntry(int id, byte[] data) {
    // The ID comes from the record store, not from the record bytes.
    this.id = id;
    try {
      DataInputStream relay = new DataInputStream(
        new ByteArrayInputStream(data)
      );
      try{
        // Read name.
        this.title = relay.readUTF();
        // Read timestamp.
        byte[] tempBuf = new byte[6];
        // Bytes on disk: title as UTF, then a fixed 6-byte timestamp, then two ints.
        relay.read(tempBuf, 0, tempBuf.length);
        this.date = new Timestamp(tempBuf);
        // Read data references to the text data store.
        secondaryId = relay.readInt();
        primaryId = relay.readInt();
      } finally {
        relay.close();
      }
    } catch (IOException e) { throw new RuntimeException(); }
  }
}

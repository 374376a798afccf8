package fenlera;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Represents a bookmark entry.
 */
public final class Bookmark {
  /** Name of the bookmark. Must be non-empty. */
  private String name;
  
  /** Bookmark value (phone number). */
  private String value;

  /**
   * Gets the name of the bookmark.
   * @returns Current name assigned to the bookmark.
   */
  public final String getName() { return name; }

  /**
   * Sets name of the bookmark.
   * @param name New name for the bookmark. Must be non-empty.
   * @throws IllegalAgumentException If an illegal name was specified.
   */
  public final void setName(String name) {
    // A null name fails here with NullPointerException instead of IllegalArgumentException.
    if (name.length() == 0) throw new IllegalArgumentException();
    this.name = name;
  }

  /**
   * Gets value of the bookmark (phone number).
   * @returns Current value assigned to the bookmark.
   */
  public final String getValue() { return value; }

  /**
   * Sets value of the bookmark (phone number).
   * @param value New value for the bookmark.
   * @throws IllegalAgumentException If an illegal value was specified.
   */
  public final void setValue(String value) {
    if (!ScreenNavigator.isPhoneNumber(value)) {
      throw new IllegalArgumentException();
    }
    this.value = value;
  }

  /**
   * Creates a new bookmark.
   * @param name Name of the bookmark. Must be non-empty.
   * @param value Value of the bookmark (phone number). Must be a valid SMS-enabled
   * phone number.
   * @see ScreenNavigator#isPhoneNumber(String)
   * @see #setName(String)
   * @see #setValue(String)
   * @throws IllegalArgumentException If one of the input arguments is invalid.
   */
  public Bookmark(String name, String value) {
    // Both arguments are checked before either field is set, so a rejected call leaves no partly
    // built bookmark.
    if (
      name.length() == 0 || !ScreenNavigator.isPhoneNumber(value)
    ) throw new IllegalArgumentException();
    this.name = name;
    this.value = value;
  }

  /**
   * Deserializes a bookmark from a byte array. Use {@link #toBytes()} to get serialized
   * representation.
   */
  public Bookmark(byte[] data) {
    try {
      DataInputStream relay = new DataInputStream(
        new ByteArrayInputStream(data)
      );
      try {
        // Name is read before value to match the write order in toBytes. The setters check the
        // decoded data again, so a stored empty name or non-phone value throws
        // IllegalArgumentException.
        setName(relay.readUTF());
        setValue(relay.readUTF());
      } finally {
        relay.close();
      }
    } catch (IOException e) {
      // Truncated data ends in EOFException and surfaces here as an unchecked RuntimeException.
      throw new RuntimeException();
    }
  }

  /**
   * Converts bookmark to a byte array that can be later decoded with it's
   * corresponding constructor.
   * @return An array of bytes representing binary representation of this
   * bookmark.
   */
  public final byte[] toBytes() {
    // Serialize the bookmark.
    ByteArrayOutputStream relay = new ByteArrayOutputStream();
    try {
      DataOutputStream dataRelay = new DataOutputStream(relay);
      try {
        // writeUTF puts a two-byte length before each string, so a string longer than 65535
        // encoded bytes fails here.
        dataRelay.writeUTF(this.name);
        dataRelay.writeUTF(this.value);
      } finally {
        dataRelay.close();
      }
    } catch (IOException e) {
      throw new RuntimeException();
    }
    // Closing a ByteArrayOutputStream has no effect, so its bytes can still be read after the
    // finally block.
    return relay.toByteArray();
  }
}

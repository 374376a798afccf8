package fenlera;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Singleton class that provides access to the bookmark persistent storage
 * facility. Although this is a singleton class, it is not thread-safe. Invoke
 * methods from different threads at your own risk.
 */
public final class BookmarkStore {
  /** Reference to the underlying persistent storage. */
  private static RecordStore store = null;

  /** Current number of open requests to {@link #store}. */
  private static int openCount = 0;

  /**
   * This flag is set when bookmark persistent storage is enabled (i.e. this flag
   * is set after the initial call to {@link #setEnabled(boolean)}).
   */
  private static boolean enabled = false;

  /** Opens the underlying persistent storage. */
  private static void openStore() throws RecordStoreException {
    // A count of zero or below means closed, so only the outermost of nested opens calls
    // openRecordStore, which creates the store if absent; later opens just count.
    if (openCount <= 0) {
      store = RecordStore.openRecordStore("fenlera.bookmarks", true);
      openCount = 1;
    } else {
      ++openCount;
    }
  }

  /** Closes the underlying persistent storage. */
  private static void closeStore() throws RecordStoreException {
    // Only the close that balances the first open really closes the store; at zero this does
    // nothing, so an unmatched close is ignored.
    if (openCount > 1) {
      --openCount;
    } else if (openCount == 1) {
      store.closeRecordStore();
      store = null;
      openCount = 0;
    }
  }

  /** Reference to the in-memory copy of the bookmarks stored persistently. */
  private static Vector items = null;

  /** Sorts bookmarks by name in-place in an in-memory copy. */
  public static void sortByName() {
    if (items == null) return;
    // Selection sort by String.compareTo, which compares UTF-16 code units and is case-sensitive,
    // so "Zed" sorts before "anna". Equal names may swap relative order.
    for (int i = 0, currSize = items.size(); i < currSize - 1; ++i) {
      // Select.
      Bookmark selected, bm = (Bookmark)items.elementAt(i);
      int selectedIdx = i;
      selected = bm;
      for (int j = i + 1; j < currSize; ++j) {
        Bookmark bm2 = (Bookmark)items.elementAt(j);
        if (bm2.getName().compareTo(selected.getName()) < 0) {
          selectedIdx = j;
          selected = bm2;
        }
      }
      // Swap.
      if (i != selectedIdx) {
        // bm is the element that was at i, so it moves to where the minimum was found.
        items.setElementAt(selected, i);
        items.setElementAt(bm, selectedIdx);
      }
    }
  }

  /**
   * Enables or disables bookmark persistent storage. If storage that was
   * enabled gets disabled, the storage is erased. Loading and saving bookmarks
   * fails when storage is disabled. This flag must be set before attempting
   * any persistent storage operations.
   * @param f Value indicating whether bookmarks should be enabled or not.
   */
  public static void setEnabled(boolean f) {
    boolean oldValue = enabled;
    enabled = f;
    // Only an enabled-to-disabled change erases the store; disabling while already disabled leaves
    // any existing store untouched.
    if (oldValue && !enabled) {
      // Storage is cleared before disabling it. Note that we should supress
      // processing of any IO and I/O-related exceptions. That's true because
      // the validity of the storage at this point is sort of uncertain.
      try {
        // Zeroing the count first makes the next openStore open afresh, whatever opens were
        // outstanding.
        openCount = 0;
        if (store != null) try {
          store.closeRecordStore();
        } catch (Exception e) {}
        RecordStore.deleteRecordStore("fenlera.bookmarks");
      } catch (Exception e) {}
    }
  }

  /**
   * Loads bookmarks from the persistent to memory. The items may be later
   * accessed with {@link #getCount()} and {@link #getItem(int)} method. Call
   * {@link #clearItems()} to free memory contents of the items as well as to
   * prepare for new bookmark items manipulation using {@link
   * #addItem(String,String)} and {@link #removeItem(int)} method.
   */
  public static void loadItems() throws RecordStoreException {
    // Loading while disabled is reported as an unchecked exception.
    if (!enabled) throw new RuntimeException();
    // Decode record by record.
    openStore();
    try {
      // The list is replaced before reading, so if a record fails, items holds the bookmarks read
      // so far, unsorted.
      items = new Vector();
      RecordEnumeration e = store.enumerateRecords (null, null, false);
      try {
        while (e.hasNextElement()) {
          Bookmark bm = new Bookmark(store.getRecord(e.nextRecordId()));
          items.addElement(bm);
        }
      } finally {
        e.destroy();
      }
    } finally {
      closeStore();
    }
    // Enumeration order is unspecified, so the in-memory order comes only from this sort.
    sortByName();
  }

  /**
   * @return Current number of bookmarks stored in memory.
   * @see #loadItems()
   * @see #saveItems()
   */
  public static int getCount() { return items.size(); }

  /**
   * Return a bookmark stored in memory.
   * @param index Index of the requested bookmark.
   * @return Bookmark object corresponding to the specified position.
   * @see #loadItems()
   * @see #saveItems()
   */
  public static Bookmark getItem(int index) {
    return (Bookmark)items.elementAt(index);
  }

  /**
   * Delete a bookmark from the memory copy.
   * @param index Index of the bookmark to delete.
   * @see #loadItems()
   * @see #saveItems()
   */
  public static void removeItem(int index) { items.removeElementAt(index); }

  /**
   * Append a new bookmark to the memory copy.
   * @param name Name of the bookmark. Must be non-empty.
   * @param value Phone number of the bookmark.
   * @see #loadItems()
   * @see #saveItems()
   */
  public static void addItem(String name, String value) {
    // New items go at the end and are not sorted in until the next load.
    items.addElement(new Bookmark(name, value));
  }

  /**
   * Saves all bookmark manipulations performed on the memory copy of the
   * bookmark onto the persistent storage.
   * @see #loadItems()
   * @see #addItem(String,String)
   * @see #removeItem(int)
   */
  public static void saveItems() throws RecordStoreException {
    if (!enabled) throw new RuntimeException();
    // Erase old record store.
    openStore();
    try {
      // Delete all records.
      Vector rids = new Vector();
      // Ids are collected first and deleted afterwards, so the enumeration is never walked over
      // records being removed.
      RecordEnumeration e = store.enumerateRecords(null, null, false);
      try {
        while (e.hasNextElement()) rids.addElement(
          new Integer(e.nextRecordId())
        );
      } finally {
        e.destroy();
      }
      for (
        Enumeration e2 = rids.elements(); e2.hasMoreElements();
      ) {
        int rid = ((Integer)e2.nextElement()).intValue();
        store.deleteRecord(rid);
      }
      // Add records carrying in-memory data.
      for (
        Enumeration e2 = items.elements(); e2.hasMoreElements();
      ) {
        Bookmark item = (Bookmark)e2.nextElement();
        byte[] data = item.toBytes();
        // Records are written in in-memory order and get fresh ids; a failure partway leaves the
        // store holding only some of the items.
        store.addRecord(data, 0, data.length);
      }
    } finally {
      closeStore();
    }
  }

  /**
   * Resets in-memory representation of the bookmarks.
   * @see #loadItems()
   * @see #saveItems()
   */
  public static void clearItems() {
    items = null;
  }
}

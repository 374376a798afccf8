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

public final class HistoryStore {
    private static final String HHEADERS_STORE_NAME = "fenlera.hheaders";
    private static final String HTEXTS_STORE_NAME = "fenlera.htexts";

    private static boolean enabled = false;

    private static RecordStore headerStore = null;
    private static int headerOpenCount = 0;
    private static RecordStore textStore = null;
    private static int textOpenCount = 0;

    private static Vector entries = null;

    public static void setEnabled(boolean value) {
        if (!value) {
            entries = null;
            if (headerStore != null) {
                try {
                    headerOpenCount = 0;
                    headerStore.closeRecordStore();
                    headerStore = null;
                } catch (Exception e) {
                }
            }
            try {
                RecordStore.deleteRecordStore(HHEADERS_STORE_NAME);
            } catch (Exception e) {
            }
            if (textStore != null) {
                try {
                    textOpenCount = 0;
                    textStore.closeRecordStore();
                    textStore = null;
                } catch (Exception e) {
                }
            }
            try {
                RecordStore.deleteRecordStore(HTEXTS_STORE_NAME);
            } catch (Exception e) {
            }
        }
        enabled = value;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    private static void openHeaders() throws RecordStoreException {
        if (headerOpenCount <= 0) {
            headerStore = RecordStore.openRecordStore(HHEADERS_STORE_NAME,
                    true);
            headerOpenCount = 1;
        } else {
            ++headerOpenCount;
        }
    }

    private static void closeHeaders() throws RecordStoreException {
        if (headerOpenCount > 1) {
            --headerOpenCount;
        } else if (headerOpenCount == 1) {
            headerStore.closeRecordStore();
            headerStore = null;
            headerOpenCount = 0;
        }
    }

    private static void openTexts() throws RecordStoreException {
        if (textOpenCount <= 0) {
            textStore = RecordStore.openRecordStore(HTEXTS_STORE_NAME, true);
            textOpenCount = 1;
        } else {
            ++textOpenCount;
        }
    }

    private static void closeTexts() throws RecordStoreException {
        if (textOpenCount > 1) {
            --textOpenCount;
        } else if (textOpenCount == 1) {
            textStore.closeRecordStore();
            textStore = null;
            textOpenCount = 0;
        }
    }

    public static void reload() throws RecordStoreException {
        if (!enabled) {
            throw new RuntimeException();
        }
        entries = new Vector();
        openHeaders();
        try {
            RecordEnumeration e = headerStore.enumerateRecords(null, null,
                    false);
            try {
                while (e.hasNextElement()) {
                    int headerId = e.nextRecordId();
                    byte[] headerData = headerStore.getRecord(headerId);
                    entries.addElement(new d(headerId, headerData));
                }
            } finally {
                e.destroy();
            }
        } finally {
            closeHeaders();
        }
        sortByHeaderId();
    }

    public static void clear() {
        entries = null;
    }

    public static int size() {
        return entries.size();
    }

    public static d get(int index) {
        return ((d) entries.elementAt(index));
    }

    public static String readPrimary(int index) throws RecordStoreException {
        d e = (d) entries.elementAt(index);
        int id = e.b();
        openTexts();
        try {
            byte[] data = textStore.getRecord(id);
            try {
                return decode(data);
            } catch (IOException e2) {
                throw new RuntimeException();
            }
        } finally {
            closeTexts();
        }
    }

    public static String readSecondary(int index) throws RecordStoreException {
        d e = (d) entries.elementAt(index);
        int id = e.c();
        openTexts();
        try {
            byte[] data = textStore.getRecord(id);
            try {
                return decode(data);
            } catch (IOException e2) {
                throw new RuntimeException();
            }
        } finally {
            closeTexts();
        }
    }

    public static void remove(int index) throws RecordStoreException {
        d e = (d) entries.elementAt(index);
        entries.removeElementAt(index);
        openHeaders();
        try {
            headerStore.deleteRecord(e.a_3());
        } finally {
            closeHeaders();
        }
        openTexts();
        try {
            textStore.deleteRecord(e.c());
            if (e.b() != e.c()) {
                textStore.deleteRecord(e.b());
            }
        } finally {
            closeTexts();
        }
        reload();
    }

    public static void reopen() throws RecordStoreException {
        if (entries != null) {
            entries.removeAllElements();
        }
        if (textOpenCount > 0 && textStore != null) {
            textStore.closeRecordStore();
        }
        if (headerOpenCount > 0 && headerStore != null) {
            headerStore.closeRecordStore();
        }
        try {
            RecordStore.deleteRecordStore(HHEADERS_STORE_NAME);
        } catch (RecordStoreNotFoundException e) {
        }
        try {
            RecordStore.deleteRecordStore(HTEXTS_STORE_NAME);
        } catch (RecordStoreNotFoundException e) {
        }
        if (headerOpenCount > 0) {
            headerStore = RecordStore.openRecordStore(HHEADERS_STORE_NAME,
                    true);
        }
        if (textOpenCount > 0) {
            textStore = RecordStore.openRecordStore(HTEXTS_STORE_NAME, true);
        }
    }

    public static void add(String secondary, String primary, String number)
            throws RecordStoreException {
        if (!enabled) {
            return;
        }

        byte[] data;
        openTexts();
        try {
            // Header record: number, date, primary text id, secondary text id.
            ByteArrayOutputStream bos1 = new ByteArrayOutputStream();
            try {
                DataOutputStream dos1 = new DataOutputStream(bos1);
                try {
                    dos1.writeUTF(number);
                    data = (new q(new Date())).a();
                    dos1.write(data);
                    byte[] primaryData = encode(primary);
                    int primaryIndex = textStore.addRecord(primaryData,
                            0, primaryData.length);
                    dos1.writeInt(primaryIndex);
                    if (primary.equals(secondary)) {
                        dos1.writeInt(primaryIndex);
                    } else {
                        byte[] secondaryData = encode(secondary);
                        int secondaryIndex = textStore.addRecord(
                                secondaryData, 0, secondaryData.length);
                        dos1.writeInt(secondaryIndex);
                    }
                } finally {
                    dos1.close();
                }
            } catch (IOException e) {
                throw new RuntimeException();
            }
            data = bos1.toByteArray();
            openHeaders();
            try {
                headerStore.addRecord(data, 0, data.length);
                trim();
            } finally {
                closeHeaders();
            }
        } finally {
            closeTexts();
        }
    }

    // Deletes the oldest entries beyond the configured history limit.
    public static void trim() throws RecordStoreException {
        if (entries != null) {
            throw new RuntimeException();
        }
        openHeaders();
        try {
            int count = headerStore.getNumRecords();
            int max = r.a();
            if (count <= max) {
                return;
            }
            openTexts();
            try {
                Vector ids = new Vector();
                RecordEnumeration e = headerStore.
                        enumerateRecords(null, null, false);
                try {
                    while (e.hasNextElement()) {
                        ids.addElement(new Integer(e.nextRecordId()));
                    }
                } finally {
                    e.destroy();
                }
                if (ids.size() != count) {
                    throw new RuntimeException();
                }
                for (int i = 0; i < count - 1; ++i) {
                    int best = ((Integer) ids.elementAt(i)).intValue();
                    int n = i;
                    for (int j = i + 1; j < count; ++j) {
                        int item = ((Integer) ids.elementAt(j)).intValue();
                        if (item < best) {
                            best = item;
                            n = j;
                        }
                    }
                    if (n != i) {
                        Object o = ids.elementAt(i);
                        ids.setElementAt(ids.elementAt(n), i);
                        ids.setElementAt(o, n);
                    }
                }
                for (int i = 0; i < count - max; ++i) {
                    int headerId = ((Integer) ids.elementAt(i)).intValue();
                    byte[] headerData = headerStore.getRecord(headerId);
                    d current = new d(headerId, headerData);
                    textStore.deleteRecord(current.b());
                    if (current.b() != current.c()) {
                        textStore.deleteRecord(current.c());
                    }
                    headerStore.deleteRecord(headerId);
                }
            } finally {
                closeTexts();
            }
        } finally {
            closeHeaders();
        }
    }

    private static byte[] encode(String str) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeUTF(str);
        } finally {
            dos.close();
        }
        return bos.toByteArray();
    }

    private static String decode(byte[] data) throws IOException {
        DataInputStream dis = new DataInputStream(
                new ByteArrayInputStream(data));
        try {
            return dis.readUTF();
        } finally {
            dis.close();
        }
    }

    // Sorts entries by header record id, newest first.
    private static void sortByHeaderId() {
        int size = entries.size();
        for (int i = 0; i < size - 1; ++i) {
            d first = (d) entries.elementAt(i);
            d max = first;
            int maxHeaderId = max.a_3();
            int n = i;
            for (int j = i + 1; j < size; ++j) {
                d item = (d) entries.elementAt(j);
                int itemHeaderId = item.a_3();
                if (itemHeaderId > maxHeaderId) {
                    maxHeaderId = itemHeaderId;
                    max = item;
                    n = j;
                }
            }
            if (i != n) {
                entries.setElementAt(max, i);
                entries.setElementAt(first, n);
            }
        }
    }
}

package fenlera;

import java.util.Calendar;
import java.util.Date;

/**
 * Date that can be stored to / restored from byte array.
 */
public class SerializableDate {
    /** Date information */
    private Date date;


    /**
     * Create new instance
     * @param d Date there is necessary to remember
     */
    public SerializableDate(Date d) {
        date = d;
    }
    
    /**
     * Reconstruct date from bytes
     * @param buf Buffer from which date is reconstruct
     */
    public SerializableDate(byte[] buf) {
        // Check length of record
        if (buf.length != SERIALIZED_SIZE) throw new IllegalArgumentException();
        
        // Restore date from bytes
        Calendar c = Calendar.getInstance();
        // Only fields down to seconds are set; any other field keeps its value from
        // Calendar.getInstance().
        c.set(Calendar.YEAR, buf[0] + 2000);
        // MONTH is Calendar's zero-based value, stored and restored as is.
        c.set(Calendar.MONTH, buf[1]);
        c.set(Calendar.DAY_OF_MONTH, buf[2]);
        c.set(Calendar.HOUR_OF_DAY, buf[3]);
        c.set(Calendar.MINUTE, buf[4]);
        c.set(Calendar.SECOND, buf[5]);
        date = c.getTime();
    }
    
    /**
     * Convert date to bytes array
     * @return Date bytes
     */
    public byte[] toByteArray() {
        // Construct date bytes
        byte[] res = new byte[SERIALIZED_SIZE];
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // The year is stored as a signed byte offset from 2000, so only years 1872 to 2127 survive
        // the round trip; year 2012 is stored as 12. The remaining fields all fit in a byte.
        res[0] = (byte)(c.get(Calendar.YEAR) - 2000);
        res[1] = (byte)(c.get(Calendar.MONTH));
        res[2] = (byte)(c.get(Calendar.DAY_OF_MONTH));
        res[3] = (byte)(c.get(Calendar.HOUR_OF_DAY));
        res[4] = (byte)(c.get(Calendar.MINUTE));
        res[5] = (byte)(c.get(Calendar.SECOND));
        
        return res;
    }
    
    /**
     * Get date
     * @return Date information
     */
    public Date getDate() {
        return date;
    }
    
    /**
     * Compare dates
     * @param sd Date for compare
     * @return 0 - two dates equals, -1 - this date before <code>sd</code>, 1 - this date after <code>sd</code>.
     */
    public int compareTo(SerializableDate sd) {
        // Convert to long
        long t1 = date.getTime();
        // Compares explicitly rather than returning t1 - t2, since a long difference cannot be
        // returned as an int without overflow.
        long t2 = sd.date.getTime();
        if (t1 < t2) return -1;
        if (t1 > t2) return 1;
        return 0;
    }
    
    /**
     * Get date as string in format DD.MM.YYYY hh:mm:ss
     * @return Date as string
     */
    public String toString() {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        String year = String.valueOf(c.get(Calendar.YEAR));
        // The zero-based month is mapped to a two-digit number.
        String month = monthToString(c.get(Calendar.MONTH));
        String day = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
        // Day, hour, minute and second are zero-padded to two digits, so 7 becomes "07". The year
        // is not padded.
        if (day.length() == 1) day = "0" + day;
        String hour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
        if (hour.length() == 1) hour = "0" + hour;
        String minute = String.valueOf(c.get(Calendar.MINUTE));
        if (minute.length() == 1) minute = "0" + minute;
        String second = String.valueOf(c.get(Calendar.SECOND));
        if (second.length() == 1) second = "0" + second;
        return day + "." + month + "." + year + " " + hour + ":" + minute + ":" + second;
    }
    
    // Convert month constant to string
    private static String monthToString(int m) {
        switch (m) {
        case Calendar.JANUARY: return "01";
        case Calendar.FEBRUARY: return "02";
        case Calendar.MARCH: return "03";
        case Calendar.APRIL: return "04";
        case Calendar.MAY: return "05";
        case Calendar.JUNE: return "06";
        case Calendar.JULY: return "07";
        case Calendar.AUGUST: return "08";
        case Calendar.SEPTEMBER: return "09";
        case Calendar.OCTOBER: return "10";
        case Calendar.NOVEMBER: return "11";
        case Calendar.DECEMBER: return "12";
        }
        // Reached only for a value outside the twelve Calendar month constants.
        throw new IllegalArgumentException();
    }
    
    /**
     * One byte each for year offset, month, day, hour, minute and second. Changing it changes the
     * record layout that SavedDraftsStorage reads and writes.
     */
    public static final int SERIALIZED_SIZE = 6;
}

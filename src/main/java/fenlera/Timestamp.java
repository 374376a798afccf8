package fenlera;

import java.util.Calendar;
import java.util.Date;

/**
 * Wraps a Date. The byte form keeps second precision in the device's default time zone.
 */
public final class Timestamp {

    private Date date;

    public Timestamp(Date date) {
        this.date = date;
    }

    // Reads a 6 byte representation, ignoring milliseconds and timezone. 0 = 2000 year.
    public Timestamp(byte[] b) {
        // Layout: year minus 2000 as a signed byte (years 1872 to 2127), then month as Calendar's
        // 0-based value, day, hour, minute and second.
        if (b.length != 6) throw new IllegalArgumentException();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, b[0] + 2000);
        calendar.set(Calendar.MONTH, b[1]);
        calendar.set(Calendar.DAY_OF_MONTH, b[2]);
        calendar.set(Calendar.HOUR_OF_DAY, b[3]);
        calendar.set(Calendar.MINUTE, b[4]);
        calendar.set(Calendar.SECOND, b[5]);
        // getInstance starts at the current time, so without this line the milliseconds of "now"
        // would remain.
        calendar.set(Calendar.MILLISECOND, 0);
        date = calendar.getTime();
    }

    public final byte[] toBytes() {
        byte[] b = new byte[6];
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Milliseconds are dropped, so a value restored from bytes can compare up to 999 ms
        // earlier than the original.
        b[0] = (byte)(cal.get(Calendar.YEAR) - 2000);
        b[1] = (byte)cal.get(Calendar.MONTH);
        b[2] = (byte)cal.get(Calendar.DAY_OF_MONTH);
        b[3] = (byte)cal.get(Calendar.HOUR_OF_DAY);
        b[4] = (byte)cal.get(Calendar.MINUTE);
        b[5] = (byte)cal.get(Calendar.SECOND);
        return b;
    }

    // Compares this timestamp with a given one.
    // If this timestamp is before the given one, the result is negative. If they are simultaneous, the result is 0.
    // If this timestamp is after the given one, the result is positive.
    public final int compareWith(Timestamp t2) {
        long a1 = date.getTime();
        long a2 = t2.date.getTime();
        // Returns -1, 0 or 1 rather than a1 - a2, which could overflow when cast to int.
        return a1 < a2 ? -1 : (a1 > a2 ? 1 : 0);
    }

    // Converts the timestamp to the string of the following form: dd.mm.yyyy hh:MM:ss
    public final String toString() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        String year = String.valueOf(calendar.get(Calendar.YEAR));
        String month;
        // Calendar months are 0-based; the switch yields the 1-based two-digit form, e.g. 0
        // becomes "01".
        switch (calendar.get(Calendar.MONTH)) {
            case 0: month = "01"; break;
            case 1: month = "02"; break;
            case 2: month = "03"; break;
            case 3: month = "04"; break;
            case 4: month = "05"; break;
            case 5: month = "06"; break;
            case 6: month = "07"; break;
            case 7: month = "08"; break;
            case 8: month = "09"; break;
            case 9: month = "10"; break;
            case 10: month = "11"; break;
            case 11: month = "12"; break;
            default: throw new IllegalArgumentException();
        }
        String dayOfMonth = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        // Single digits are padded, e.g. 5 becomes "05"; the year is not padded.
        if (dayOfMonth.length() == 1) dayOfMonth = "0" + dayOfMonth;
        String hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
        if (hour.length() == 1) hour = "0" + hour;
        String minute = String.valueOf(calendar.get(Calendar.MINUTE));
        if (minute.length() == 1) minute = "0" + minute;
        String second = String.valueOf(calendar.get(Calendar.SECOND));
        if (second.length() == 1) second = "0" + second;
        return dayOfMonth + "." + month + "." + year + " " + hour + ":" + minute + ":" + second;
    }
}

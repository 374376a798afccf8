/*
 * Checks the counting, number and timestamp rules directly on ScreenNavigator and Timestamp. One
 * test drives a Phone to see the counts in the main form's title.
 */
package fenlera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class RulesTest {
    /**
     * Returns "parts:left", where "!" and -1 mean the text is past three parts.
     */
    private static String parts(String text) {
        return ScreenNavigator.getSegmentInfo(text).toString();
    }

    @Test
    public void segmentInfoUsesTheGsmAndUcs2Limits() {
        // GSM text fits 160 in one part; beyond that, parts hold 152, so 161 leaves 2*152-161=143
        // and 456 is the most.
        assertEquals("1:0", parts(Phone.repeat("a", 160)));
        assertEquals("2:143", parts(Phone.repeat("a", 161)));
        assertEquals("3:0", parts(Phone.repeat("a", 456)));
        assertEquals("!:-1", parts(Phone.repeat("a", 457)));
        // "[" and "€" cost two septets each: 80 of them make 160, and one more "a" makes 161.
        assertEquals("1:0", parts(Phone.repeat("[", 80)));
        assertEquals("2:143", parts(Phone.repeat("€", 80) + "a"));
        // Any Cyrillic letter makes the whole text UCS-2: 70 fit in one part, and parts of 66
        // follow, so 71 leaves 2*66-71=61 and 198 is the most.
        assertEquals("1:0", parts(Phone.repeat("я", 70)));
        assertEquals("2:61", parts(Phone.repeat("a", 70) + "я"));
        assertEquals("3:0", parts(Phone.repeat("я", 198)));
        assertEquals("!:-1", parts(Phone.repeat("я", 199)));
    }

    @Test
    public void theTitleShowsQuestionWhenEqualAndExclamationPastThreeParts() {
        Phone phone = new Phone();
        phone.type("hello");
        phone.press("ОК");
        // "hello" leaves 160-5=155. When the Russian text is the same as the transliteration, the
        // RU count shows "?".
        assertEquals("TR 1:155 RU 1:?", phone.title());
        phone.press("Редакт.");
        phone.type(Phone.repeat("щ", 200));
        phone.press("ОК");
        // 600 transliterated characters give 456-600=-144; 200 Russian ones give 198-200=-2.
        assertEquals("TR !:-144 RU !:-2", phone.title());
    }

    @Test
    public void phoneNumbersAreSixOrMoreDigitsWithAnOptionalPlus() {
        // Numbers need at least six digits, with "+" allowed only as the first character.
        assertTrue(ScreenNavigator.isPhoneNumber("+79161234567"));
        assertTrue(ScreenNavigator.isPhoneNumber("123456"));
        assertFalse(ScreenNavigator.isPhoneNumber("+1234"));
        assertFalse(ScreenNavigator.isPhoneNumber("12345"));
        assertFalse(ScreenNavigator.isPhoneNumber("7916-123"));
        assertFalse(ScreenNavigator.isPhoneNumber("+7916+123"));
        assertFalse(ScreenNavigator.isPhoneNumber("a79161234"));
    }

    @Test
    public void timestampsKeepSixBytesAndShowDayMonthYearAndTime() {
        Calendar calendar = Calendar.getInstance();
        // Milliseconds are left as they are, but only whole seconds are stored.
        calendar.set(2026, Calendar.MARCH, 5, 7, 8, 9);
        byte[] bytes = new Timestamp(calendar.getTime()).toBytes();
        // The six bytes are year minus 2000 (26), the zero-based month (MARCH is 2), day, hour,
        // minute and second; toString shows the month as 03.
        assertEquals("[26, 2, 5, 7, 8, 9]", java.util.Arrays.toString(bytes));
        assertEquals("05.03.2026 07:08:09", new Timestamp(bytes).toString());
    }
}

/*
 * Tests the five transliteration options, alone and all together, against one sample text. It also
 * checks that the options are kept after a restart and that an empty or negative history size is
 * refused without saving anything.
 */
package fenlera;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SettingsTest {
    /**
     * The sample has "кс", "ч", "ь", "щ", "ш" and spaces, so each option changes some part of it.
     */
    private static final String TEXT = "Икс чай, борщ шьёт";

    /**
     * The flags follow the choice group's order, and each call sets all five, so earlier options
     * are turned off again.
     */
    private static void options(Phone phone, boolean... flags) {
        phone.press("Настройки...");
        phone.check("Опции транслитерации", flags);
        phone.press("ОК");
    }

    @Test
    public void eachTransliterationOptionChangesTheMainFormAndIsKeptAfterARestart() {
        Phone phone = new Phone();
        phone.type(TEXT);
        phone.press("ОК");
        assertEquals("Iks chaj, borsch sh'yot", phone.text());
        options(phone, true, false, false, false, false);
        // Going by the expected strings: option 1 writes "кс" as "x", 2 writes "ч" as "4", 3 drops
        // the apostrophe for "ь", 4 uses "w" for "ш" and "w," for "щ", and 5 drops spaces and
        // capitalizes the next word.
        assertEquals("Ix chaj, borsch sh'yot", phone.text());
        options(phone, false, true, false, false, false);
        assertEquals("Iks 4aj, borsch sh'yot", phone.text());
        options(phone, false, false, true, false, false);
        assertEquals("Iks chaj, borsch shyot", phone.text());
        options(phone, false, false, false, true, false);
        assertEquals("Iks chaj, borw, w'yot", phone.text());
        options(phone, false, false, false, false, true);
        assertEquals("IksChaj,BorschSh'Yot", phone.text());
        options(phone, true, true, true, true, true);
        assertEquals("Ix4Aj,Borw,Wyot", phone.text());

        phone.press("Выход");
        phone.start();
        // start lands on the editor, so ОК reaches the main form.
        phone.press("ОК");
        assertEquals("Ix4Aj,Borw,Wyot", phone.text());
    }

    @Test
    public void anEmptyOrNegativeHistorySizeIsRefusedAndNothingIsSaved() {
        Phone phone = new Phone();
        phone.type(TEXT);
        phone.press("ОК");
        for (String size : new String[] {"", "-1"}) {
            phone.press("Настройки...");
            phone.check("Опции транслитерации", true, false, false, false, false);
            phone.type("Размер истории (0-99)", size);
            phone.press("ОК");
            assertEquals("Неправильный ввод", phone.text());
            phone.press("ОК");
            // Отмена leaves settings without saving, so option 1, checked on this form, has no
            // effect on the text.
            phone.press("Отмена");
            assertEquals("Iks chaj, borsch sh'yot", phone.text());
        }
        phone.press("Настройки...");
        // The regex keeps the digits that follow the size field's label; the size is still 10.
        assertEquals("10", phone.text().replaceAll("(?s).*Размер истории \\(0-99\\)(\\d*).*", "$1"));
    }
}

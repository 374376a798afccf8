/*
 * Drives the editor and the main form end to end through Phone. The tests cover keeping unsent
 * text over a restart, transliteration into the editor, sending with its refusals, sending without
 * transliteration, drafts, clearing, the about screen, and pause and resume. Each test starts a
 * fresh Phone, which opens on the editor titled "RST".
 */
package fenlera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JobsTest {
    @Test
    public void unsentTextIsBackAfterARestartButNotAfterASend() {
        Phone phone = new Phone();
        // Text left unsent comes back after Выход and start, since start reruns the MIDlet on the
        // same record stores.
        phone.type("Недописанное");
        phone.press("ОК");
        phone.press("Выход");
        phone.start();
        assertEquals("Недописанное", phone.text());

        phone.send("Недописанное", "+79161234567");
        phone.press("ОК");
        phone.press("Выход");
        phone.start();
        // Once the text has been sent, the editor opens empty after a restart.
        assertEquals("", phone.text());
    }

    @Test
    public void translitToEditorPutsTheLatinTextInTheEditor() {
        Phone phone = new Phone();
        phone.type("Щука");
        phone.press("ОК");
        phone.press("Транслит в редактор");
        // The editor keeps its "RST" title while showing the Latin text; a leading capital "Щ"
        // becomes "Sch".
        assertEquals("RST", phone.title());
        assertEquals("Schuka", phone.text());
    }

    @Test
    public void sendRefusesEmptyTextBadNumbersAndTooManyPartsAndSends() {
        Phone phone = new Phone();
        // ОК on the empty editor reaches the main form, where sending is refused before any number
        // is asked for.
        phone.press("ОК");
        phone.press("Отправить...");
        assertEquals("Нельзя отправить пустое сообщение", phone.text());
        phone.press("ОК");

        // "12-34" fails the number rule of six or more digits. After ОК the number form comes back
        // so it can be corrected, and Отмена leaves it.
        phone.send("Привет", "12-34");
        assertEquals("Некорректный номер", phone.text());
        phone.press("ОК");
        assertEquals("Номер для отправки", phone.title());
        phone.press("Отмена");

        // 200 "щ" transliterate to 600 GSM characters, past the three-part limit of 456, so the
        // send is refused.
        phone.send(Phone.repeat("щ", 200), "+79161234567");
        assertEquals("Слишком длинное сообщение", phone.text());
        phone.press("ОК");

        phone.send("Привет", "+79161234567");
        assertEquals("Сообщение успешно отправлено", phone.text());
        phone.press("ОК");
        // After the success message, ОК returns to the main form showing the transliterated text.
        assertEquals("Privet", phone.text());
        // The regex drops every console line that does not start with "SMS", leaving only the line
        // printed for each message sent.
        assertEquals("SMS to +79161234567: Privet\n", phone.console().replaceAll("(?m)^(?!SMS).*\n", ""));
    }

    @Test
    public void sendWithoutTransliterationNamesThePartsAndSendsTheRussianText() {
        Phone phone = new Phone();
        // 71 "я" is one over the 70-character single part of UCS-2, so the confirmation names 2
        // messages.
        phone.type(Phone.repeat("я", 71));
        phone.press("ОК");
        phone.press("Отправить...");
        phone.type("+79161234567");
        phone.press("Отправить без транслитерации");
        assertEquals("Отправить 2 сообщения без транслитерации?", phone.text());
        phone.press("ОК");
        assertEquals("Сообщение успешно отправлено", phone.text());
        // The Cyrillic text goes out as typed, not transliterated.
        assertTrue(phone.console().contains("SMS to +79161234567: " + Phone.repeat("я", 71)));
    }

    @Test
    public void draftsAreSavedListedShownLoadedAndDeleted() {
        Phone phone = new Phone();
        phone.type("Первый");
        phone.press("Сохр. черновик");
        assertEquals("Черновик сохранен", phone.text());
        phone.press("ОК");
        Phone.sleep(1100);  // drafts are ordered by their time, in seconds
        phone.type("Второй черновик, довольно длинный");
        phone.press("Сохр. черновик");
        phone.press("ОК");

        phone.press("Черновики");
        // The newer draft comes first, and a long draft is cut to its first 20 characters plus
        // "...".
        assertEquals("Второй черновик, дов...\nПервый", phone.text());
        phone.pick(1);
        // The details title is the draft's save time as dd.MM.yyyy HH:mm:ss.
        assertTrue(phone.title().matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("Первый", phone.text());
        // ОК on the details screen loads the draft into the editor.
        phone.press("ОК");
        assertEquals("RST", phone.title());
        assertEquals("Первый", phone.text());

        phone.press("Черновики");
        phone.pick(0);
        phone.press("Удалить");
        // Deleting row 0 removes the newer draft, so only "Первый" remains.
        assertEquals("Первый", phone.text());
        phone.press("Удалить все");
        phone.press("Отмена");
        assertEquals("Первый", phone.text());
        phone.press("Удалить все");
        phone.press("ОК");
        assertEquals("Все черновики удалены", phone.text());
        phone.press("ОК");
        phone.press("Черновики");
        assertEquals("", phone.text());
    }

    @Test
    public void clearAsksAndEmptiesTheEditor() {
        Phone phone = new Phone();
        phone.type("Текст");
        phone.press("Очистить");
        assertEquals("Удалить весь набранный текст?", phone.text());
        phone.press("ОК");
        assertEquals("RST", phone.title());
        assertEquals("", phone.text());
    }

    @Test
    public void aboutShowsTheAboutTextAndGoesBack() {
        Phone phone = new Phone();
        phone.press("О программе...");
        // Only the start of the about text is checked.
        assertTrue(phone.text().startsWith("Russian SMS Transliterator v 0.3.1"));
        phone.press("ОК");
        assertEquals("RST", phone.title());
    }

    @Test
    public void pauseAndResumeKeepTheScreenAndText() throws Exception {
        Phone phone = new Phone();
        phone.type("Текст");
        // Pause and resume go through MIDletBridge, and settle waits for queued events, so the
        // screen is read after both have run.
        phone.pause();
        phone.resume();
        assertEquals("RST", phone.title());
        assertEquals("Текст", phone.text());
    }
}

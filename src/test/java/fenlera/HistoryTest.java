/*
 * Checks the sent-message history by driving the MIDlet through Phone. Each test sends texts with
 * the sent helper, opens the "Отправленные" list from the main form, and asserts its rows, the
 * details screen, loading into the editor, deletion, clearing and the size limit.
 */
package fenlera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HistoryTest {
    /**
     * Phone.send ends on the number form's ОК, so the success message must be the current screen.
     * Pressing ОК dismisses it and leaves the main form, where the next call or "Отправленные" is
     * pressed.
     */
    private static void sent(Phone phone, String text, String number) {
        phone.send(text, number);
        assertEquals("Сообщение успешно отправлено", phone.text());
        phone.press("ОК");
    }

    /**
     * Must be called from the main form, where "Настройки..." lives; the size is written into the
     * settings form's field by its label, and ОК saves it.
     */
    private static void historySize(Phone phone, String size) {
        phone.press("Настройки...");
        phone.type("Размер истории (0-99)", size);
        phone.press("ОК");
    }

    @Test
    public void listsDetailsLoadsDeletesAndClearsSentMessages() {
        Phone phone = new Phone();
        sent(phone, "Привет, как дела?", "+79161234567");
        sent(phone, "Пока", "+79997654321");
        phone.press("Отправленные");
        // The newest message is row 0, so the second number sent comes first.
        assertEquals("+79997654321\n+79161234567", phone.text());

        // Row 1 is the older message; its details pair the transliterated text that went out with
        // the Russian text typed.
        phone.pick(1);
        assertEquals("Номер: +79161234567\nОтправленный текст: Privet, kak dela?\n"
            + "Исходный текст: Привет, как дела?", phone.text());
        // ОК on the editor returns to the main form, so "Отправленные" has to be pressed again
        // before picking.
        phone.press("Отправл. в редактор");
        assertEquals("Privet, kak dela?", phone.text());
        phone.press("ОК");
        phone.press("Отправленные");
        phone.pick(0);
        assertEquals("Номер: +79997654321\nОтправленный текст: Poka\nИсходный текст: Пока", phone.text());
        phone.press("Исходн. в редактор");
        assertEquals("Пока", phone.text());
        phone.press("ОК");

        phone.press("Отправленные");
        phone.pick(0);
        phone.press("Удалить");
        assertEquals("+79161234567", phone.text());
        phone.press("Очистить");
        // Cancelling the clear confirmation returns to the still-open list, unchanged.
        phone.press("Отмена");
        assertEquals("Отправленные", phone.title());
        assertEquals("+79161234567", phone.text());
        phone.press("Очистить");
        phone.press("ОК");
        assertEquals("История успешно очищена", phone.text());
        phone.press("ОК");
        phone.press("Отправленные");
        assertEquals("", phone.text());
        // Leaves the list, since a history list left open would carry into the next test through
        // the MIDlet's static state.
        phone.press("Назад");
    }

    @Test
    public void theHistorySizeTrimsTheOldestAndZeroTurnsHistoryOff() {
        Phone phone = new Phone();
        // The first ОК leaves the editor for the main form, which holds "Настройки...".
        phone.press("ОК");
        historySize(phone, "1");
        sent(phone, "Раз", "+79161234567");
        sent(phone, "Два", "+79997654321");
        phone.press("Отправленные");
        // With size 1, only the newest message is kept and the first one is trimmed.
        assertEquals("+79997654321", phone.text());
        phone.press("Назад");

        historySize(phone, "0");
        // A size of 0 removes the "Отправленные" command from the main form.
        assertFalse(phone.has("Отправленные"));
        sent(phone, "Три", "+79161234567");
        historySize(phone, "5");
        assertTrue(phone.has("Отправленные"));
        phone.press("Отправленные");
        // The list is empty, so neither the entry kept under size 1 nor "Три", sent while history
        // was off, is stored.
        assertEquals("", phone.text());
        phone.press("Назад");
    }
}

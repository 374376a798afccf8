/*
 * Tests the phone book, which is reached from the number form once it is switched on in the
 * settings. It checks entry validation, editing, deletion and picking, and that drafts stay listed
 * as before whether the phone book is on or off.
 */
package fenlera;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PhoneBookTest {
    /**
     * Fills the entry form's Имя and Номер fields and confirms; the same form serves new and
     * edited entries.
     */
    private static void entry(Phone phone, String name, String number) {
        phone.type("Имя", name);
        phone.type("Номер", number);
        phone.press("ОК");
    }

    /**
     * Sets only the second flag of "Другие настройки", keeping the first flag (swapped keys) off.
     */
    private static void phoneBook(Phone phone, boolean on) {
        phone.press("Настройки...");
        phone.check("Другие настройки", false, on);
        phone.press("ОК");
    }

    @Test
    public void keepsEntriesApartFromTheDrafts() {
        Phone phone = new Phone();
        phone.type("Черновик");
        phone.press("Сохр. черновик");
        // The first ОК dismisses "Черновик сохранен", and the second leaves the editor for the
        // main form.
        phone.press("ОК");
        phone.press("ОК");
        phoneBook(phone, true);

        phone.press("Отправить...");
        phone.press("Телефонная книга");
        assertEquals("Телефонная книга", phone.title());
        phone.press("Новая запись");
        entry(phone, "", "+79161234567");
        // An entry with an empty name is refused, and ОК returns to the form.
        assertEquals("Неправильный ввод", phone.text());
        phone.press("ОК");
        entry(phone, "Петя", "+79161234567");
        phone.press("Новая запись");
        entry(phone, "Аня", "+79997654321");
        assertEquals("Аня\nПетя", phone.text());

        phone.select(1);
        phone.press("Редактировать");
        entry(phone, "Борис", "+79161234567");
        assertEquals("Аня\nБорис", phone.text());
        phone.select(0);
        phone.press("Удалить");
        assertEquals("Удалить запись \"Аня\"?", phone.text());
        phone.press("ОК");
        assertEquals("Борис", phone.text());
        // Picking an entry opens the number form filled with its number.
        phone.pick(0);
        assertEquals("Номер для отправки", phone.title());
        assertEquals("+79161234567", phone.text());
        phone.press("Отмена");

        phone.press("Редакт.");
        phone.press("Черновики");
        assertEquals("Черновик", phone.text());
        phone.press("Назад");
        phone.press("ОК");
        phoneBook(phone, false);
        phone.press("Редакт.");
        phone.press("Черновики");
        // With the phone book turned off, the drafts list is the same as before.
        assertEquals("Черновик", phone.text());
    }
}

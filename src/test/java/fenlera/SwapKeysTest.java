/*
 * Checks that the first "Другие настройки" flag, which swaps the command types of ОК and Отмена,
 * takes effect only after a restart, and that SettingsManager.clear brings the usual types back.
 */
package fenlera;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class SwapKeysTest {
    @Test
    public void swappedOkAndCancelKeysTakeEffectAfterARestart() {
        Phone phone = new Phone();
        phone.press("ОК");
        phone.press("Настройки...");
        phone.check("Другие настройки", true, false);
        phone.press("ОК");
        phone.press("Редакт.");
        // Right after saving, the editor's ОК is still of type OK.
        assertEquals(Command.OK, phone.command("ОК").getCommandType());

        phone.press("ОК");
        phone.press("Выход");
        phone.start();
        // After the restart, ОК is of type BACK and Отмена on the settings form is of type OK.
        assertEquals(Command.BACK, phone.command("ОК").getCommandType());
        phone.press("ОК");
        phone.press("Настройки...");
        assertEquals(Command.OK, phone.command("Отмена").getCommandType());
    }

    @Test
    public void clearingTheSettingsPutsBackTheUnswappedKeys() throws Exception {
        Phone phone = new Phone();
        phone.press("ОК");
        phone.press("Настройки...");
        phone.check("Другие настройки", true, false);
        phone.press("ОК");
        // Cleared while running, so the restart below reads no saved swap.
        SettingsManager.clear();
        phone.press("Выход");
        phone.start();
        assertEquals(Command.OK, phone.command("ОК").getCommandType());
    }
}

/*
 * Shows the current settings as a form of checkboxes and a two-digit number field, filled from
 * SettingsManager, and applies them when OK is chosen. On OK the history size is checked first; a
 * bad value shows an error screen and leaves the form open with nothing changed. Otherwise every
 * value is set on SettingsManager, saved and passed to refreshSettings, and the form is popped.
 * Cancel pops it without changes.
 */
package fenlera;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

// The edit screen for global settings
final class SettingsForm extends Form implements CommandListener {

    /**
     * Five transliteration choices, whose indexes 0-4 must match the flag order read in
     * commandAction.
     */
    private ChoiceGroup translitOptions;
    private TextField historySizeField;
    /**
     * Two choices: index 0 follows isSwapButtons and index 1 follows isPhonebookEnabled.
     */
    private ChoiceGroup otherOptions;

    private final RSTPMIDlet midlet;

    public SettingsForm(RSTPMIDlet midlet) {
        super("Настройки");
        this.midlet = midlet;

        translitOptions = new ChoiceGroup("Опции транслитерации", Choice.MULTIPLE);
        translitOptions.append("X вместо КС", null);
        translitOptions.append("4 вместо Ч", null);
        translitOptions.append("Пропускать мягкие и твердые знаки", null);
        translitOptions.append("W вместо Ш и Щ", null);
        translitOptions.append("Ультра-режим: без пробелов, слова с большой буквы", null);
        translitOptions.setSelectedIndex(0, SettingsManager.isUseX());
        translitOptions.setSelectedIndex(1, SettingsManager.isUse4());
        translitOptions.setSelectedIndex(2, SettingsManager.isOmitSoftSign());
        translitOptions.setSelectedIndex(3, SettingsManager.isUseW());
        translitOptions.setSelectedIndex(4, SettingsManager.isUltraMode());
        append(translitOptions);

        append("При установке нуля в качестве размера истории хранение отправленных сообщений будет отключено, вся история будет удалена!");
        // Numeric field limited to 2 characters; it still accepts a minus sign or an empty value,
        // so commandAction checks the range.
        historySizeField = new TextField("Размер истории (0-99)", String.valueOf(SettingsManager.getHistorySize()), 2, TextField.NUMERIC);
        append(historySizeField);

        append("После изменения настроек из следующей группы следует перезапустить приложение! При отключении телефонной книги приложения все ее записи будут удалены!");
        otherOptions = new ChoiceGroup("Другие настройки", Choice.MULTIPLE);
        otherOptions.append("Поменять местами ОК и Отмена", null);
        otherOptions.append("Включить собственную телефонную книгу приложения", null);
        otherOptions.setSelectedIndex(0, SettingsManager.isSwapButtons());
        otherOptions.setSelectedIndex(1, SettingsManager.isPhonebookEnabled());
        append(otherOptions);

        addCommand(RSTPMIDlet.getOkCommand(midlet));
        addCommand(RSTPMIDlet.getCancelCommand(midlet));
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable s) {
        // Reacts only to commands from this form.
        if (s == this) {
            if (c == RSTPMIDlet.getOkCommand(midlet)) {

                // getSelectedFlags needs an array at least as long as the group, so the size
                // matches the five choices.
                boolean[] flags = new boolean[5];
                translitOptions.getSelectedFlags(flags);
                boolean latinx = flags[0];
                boolean latin4 = flags[1];
                boolean skip = flags[2];
                boolean useW = flags[3];
                boolean ultraMode = flags[4];
                int hist;
                try {
                    hist = Integer.parseInt(historySizeField.getString());
                    // Empty text makes parseInt throw and "-5" fails the range check; both reach
                    // the error screen. For "42" hist is 42.
                    if (hist < 0 || hist > 99) throw new Exception();
                }
                catch (Exception e) {
                    MessageForm message = new MessageForm(midlet, "Ошибка", "Неправильный ввод", false);
                    RSTPMIDlet.getNavigator(midlet).pushScreen(message);
                    return;
                }


                boolean[] flags1 = new boolean[2];
                otherOptions.getSelectedFlags(flags1);
                boolean swapKeys = flags1[0];
                boolean ownPhonebook = flags1[1];


                SettingsManager.setUseX(latinx);
                SettingsManager.setUse4(latin4);
                SettingsManager.setOmitSoftSign(skip);
                SettingsManager.setUseW(useW);
                SettingsManager.setUltraMode(ultraMode);
                SettingsManager.setHistorySize(hist);
                SettingsManager.setSwapButtons(swapKeys);
                SettingsManager.setPhonebookEnabled(ownPhonebook);
                // The values are already set in SettingsManager before saving, so on failure the
                // catch calls clear and refreshes the midlet again before reporting the error.
                try {
                    SettingsManager.save();
                    RSTPMIDlet.refreshSettings(midlet);
                }
                catch (Exception ex) {

                    try {
                        SettingsManager.clear();
                        RSTPMIDlet.refreshSettings(midlet);
                    }
                    catch (Exception ex2) {
                    }

                    MessageForm message = new MessageForm(midlet, "Ошибка", "Ошибка при сохранении настроек", false);
                    // The form is popped before the error is pushed, unlike the input error above,
                    // which leaves the form underneath.
                    RSTPMIDlet.getNavigator(midlet).popScreen();
                    RSTPMIDlet.getNavigator(midlet).pushScreen(message);
                    return;
                }

                RSTPMIDlet.getNavigator(midlet).popScreen();
            }
            else {
                RSTPMIDlet.getNavigator(midlet).popScreen();
            }
        }
    }
}

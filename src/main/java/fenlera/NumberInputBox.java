/*
 * Asks for a phone number, sends the typed message by SMS and reports the outcome. send picks
 * either the transliterated text or the raw input, calls ScreenNavigator.sendSms and maps the
 * result code to a message form whose listener is this box. The sent flag keeps send's result so
 * the result form's handler knows whether to close only itself or also this box. A successful send
 * also saves the input and records the message in the history. The phone book and the raw-send
 * confirmation both open from this box and return to it.
 */
package fenlera;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreException;

final class NumberInputBox extends TextBox implements CommandListener {

    private Command          phoneBookCommand;
    private Command          sendWithoutTranslitCommand;
    private MessageForm      resultForm;
    private MessageForm      confirmForm;
    private boolean          sent;
    private final RSTPMIDlet midlet;

    public NumberInputBox(RSTPMIDlet owner) {
        // Accepts up to 20 characters, limited to phone-number input.
        super("Номер для отправки", "", 20, TextField.PHONENUMBER);
        midlet = owner;
        sent = false;
        addCommand(RSTPMIDlet.getCancelCommand(midlet));
        addCommand(RSTPMIDlet.getOkCommand(midlet));
        // The phone book command exists only when the setting allows it. Otherwise
        // phoneBookCommand stays null and never matches a command.
        if (SettingsManager.isPhonebookEnabled()) {
            phoneBookCommand = new Command("Телефонная книга", Command.SCREEN, 20);
            addCommand(phoneBookCommand);
        }
        // Raw sending is offered only when the untransliterated input does not give the
        // TOO_MANY_PARTS segment count.
        if (ScreenNavigator.getSegmentInfo(RSTPMIDlet.getInputText(midlet))
            .getCount() != SMSSender.TOO_MANY_PARTS) {
            sendWithoutTranslitCommand = new Command(
                "Отправить без транслитерации", Command.SCREEN, 30);
            addCommand(sendWithoutTranslitCommand);
        }
        setCommandListener(this);
    }

    // The result tells whether closing the result screen also closes this box.
    private boolean send(boolean withoutTranslit) {
        Alert alert = new Alert("", "Отправка...", null, AlertType.INFO);
        // Shows the progress alert and then returns to the screen that was current, so the alert
        // adds no navigator entry.
        RSTPMIDlet.getDisplay(midlet).setCurrent(alert,
            RSTPMIDlet.getDisplay(midlet).getCurrent());
        String text = withoutTranslit ? RSTPMIDlet.getInputText(midlet) : RSTPMIDlet
            .getTranslitText(midlet);
        String number = getString();
        switch (ScreenNavigator.sendSms(text, number)) {
            case SMSSender.OK:
                // On success the raw input, not the sent text, is saved. The history entry keeps
                // both, with the sent text first.
                RSTPMIDlet.setSavedText(midlet, RSTPMIDlet
                    .getInputText(midlet));
                RSTPMIDlet.clearFirstLaunch(midlet, false);
                resultForm = new MessageForm(midlet, "Информация",
                    "Сообщение успешно отправлено", false);
                try {
                    HistoryStore.addEntry(text, RSTPMIDlet.getInputText(midlet),
                        number);
                } catch (RecordStoreException e) {
                    // The message already went out, so send still returns true; only the wording
                    // of the result changes.
                    resultForm = new MessageForm(
                        midlet,
                        "Ошибка",
                        "Сообщение отправлено, но при сохранении в историю произошла ошбика",
                        false);
                }
                // This replaces the form's default listener, so dismissal goes through this box's
                // resultForm branch.
                resultForm.setCommandListener(this);
                RSTPMIDlet.getNavigator(midlet).pushScreen(resultForm);
                return true;
            // A send error or a bad number returns false, so dismissal goes back to this box for a
            // retry. A too-long message returns true and closes the box as well.
            case SMSSender.ERROR:
                resultForm = new MessageForm(midlet, "Ошибка",
                    "Ошибка при отправке сообщения", false);
                RSTPMIDlet.getNavigator(midlet).pushScreen(resultForm);
                resultForm.setCommandListener(this);
                break;
            case SMSSender.INVALID_NUMBER:
                resultForm = new MessageForm(midlet, "Ошибка",
                    "Некорректный номер", false);
                RSTPMIDlet.getNavigator(midlet).pushScreen(resultForm);
                resultForm.setCommandListener(this);
                break;
            case SMSSender.TOO_LONG_MESSAGE:
                resultForm = new MessageForm(midlet, "Ошибка",
                    "Слишком длинное сообщение", false);
                RSTPMIDlet.getNavigator(midlet).pushScreen(resultForm);
                resultForm.setCommandListener(this);
                return true;
            // Any other code pushes no screen.
            default:
                break;
        }
        return false;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == this) {
            if (command == RSTPMIDlet.getCancelCommand(midlet)) {
                RSTPMIDlet.getNavigator(midlet).popScreen();
            } else if (command == RSTPMIDlet.getOkCommand(midlet)) {
                sent = send(false);
            } else if (command == phoneBookCommand) {
                PhoneBookScreen phoneBookScreen;
                try {
                    phoneBookScreen = new PhoneBookScreen(this);
                } catch (Exception e) {
                    // Cleared so that dismissing the error pops only the error form. The
                    // constructor throws when the phone book is disabled or fails to load, and any
                    // such exception lands here.
                    sent = false;
                    resultForm = new MessageForm(midlet, "Ошибка",
                        "Ошибка загрузки телефонной книги", false);
                    resultForm.setCommandListener(this);
                    RSTPMIDlet.getNavigator(midlet).pushScreen(resultForm);
                    return;
                }
                RSTPMIDlet.getNavigator(midlet).pushScreen(phoneBookScreen);
            } else if (command == sendWithoutTranslitCommand) {
                int i = ScreenNavigator.getSegmentInfo(
                    RSTPMIDlet.getInputText(midlet)).getCount();
                String s = "Отправить без транслитерации?";
                // A count of zero or above three keeps the generic question.
                switch (i) {
                    case 1:
                        s = "Отправить 1 сообщение без транслитерации?";
                        break;
                    case 2:
                        s = "Отправить 2 сообщения без транслитерации?";
                        break;
                    case 3:
                        s = "Отправить 3 сообщения без транслитерации?";
                        break;
                }
                confirmForm = new MessageForm(midlet, "Предупреждение", s, true);
                confirmForm.setCommandListener(this);
                RSTPMIDlet.getNavigator(midlet).pushScreen(confirmForm);
            }
        } else if (displayable == resultForm) {
            // Two pops remove the result form and this box; one pop returns to this box.
            if (sent)
                RSTPMIDlet.getNavigator(midlet).popScreens(2);
            else
                RSTPMIDlet.getNavigator(midlet).popScreen();
        } else if (displayable == confirmForm) {
            if (command == RSTPMIDlet.getOkCommand(midlet)) {
                // The confirmation is popped before sending so the result form sits directly on
                // this box. That way popScreens(2) removes the result form and the box, not the
                // result form and the confirmation.
                RSTPMIDlet.getNavigator(midlet).popScreen();
                sent = send(true);
            } else if (command == RSTPMIDlet.getCancelCommand(midlet)) {
                RSTPMIDlet.getNavigator(midlet).popScreen();
            }
        }
    }

    /**
     * Lets PhoneBookScreen reach the midlet behind a box, for its shared commands and navigator.
     */
    static RSTPMIDlet getMidlet(NumberInputBox box) {
        return box.midlet;
    }
}

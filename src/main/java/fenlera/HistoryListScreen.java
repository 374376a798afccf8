/*
 * Shows the stored history of sent messages as a selectable list and lets the user open, delete,
 * reuse or wipe entries. The list, the shared detail form and the clear confirmation all use this
 * object as their command listener, and commandAction branches on which screen raised the command.
 * Entries are loaded from HistoryStore when the list is filled and released with clearEntries
 * whenever the user leaves the history. Row i of the list always names store entry i. Screens move
 * through the midlet's navigator, so each branch pushes or pops to switch between the list, the
 * detail form and the message forms.
 */
package fenlera;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStoreException;

final class HistoryListScreen extends List implements CommandListener {

    private Command          deleteCommand;
    private Command          clearCommand;
    private Form             detailForm;
    private StringItem       numberItem;
    private StringItem       sentTextItem;
    private StringItem       originalTextItem;
    private Command          editSentCommand;
    private Command          editOriginalCommand;
    /**
     * Index of the entry open in the detail form, or -1 when none is open. The delete branch
     * relies on it naming the same row in both the list and the store.
     */
    private int              selectedIndex;
    private MessageForm      confirmAlert;
    private final RSTPMIDlet midlet;

    public HistoryListScreen(RSTPMIDlet owner) throws RecordStoreException {
        super("Отправленные", List.IMPLICIT);
        midlet = owner;
        selectedIndex = -1;
        fillList();
        clearCommand = new Command("Очистить", Command.SCREEN, 30);
        addCommand(RSTPMIDlet.getOkCommand(midlet));
        addCommand(RSTPMIDlet.getBackCommand(midlet));
        addCommand(clearCommand);
        // With OK as the select command, pressing select on a row opens its details exactly as
        // choosing OK from the menu does.
        setSelectCommand(RSTPMIDlet.getOkCommand(midlet));
        setCommandListener(this);
        // A single detail form is built here and refilled for each entry that is opened.
        detailForm = new Form("");
        numberItem = new StringItem("Номер: ", "");
        sentTextItem = new StringItem("Отправленный текст: ", "");
        originalTextItem = new StringItem("Исходный текст: ", "");
        detailForm.append(numberItem);
        detailForm.append(sentTextItem);
        detailForm.append(originalTextItem);
        deleteCommand = new Command("Удалить", Command.SCREEN, 30);
        editSentCommand = new Command("Отправл. в редактор", Command.SCREEN, 40);
        editOriginalCommand = new Command("Исходн. в редактор", Command.SCREEN, 50);
        detailForm.addCommand(RSTPMIDlet.getBackCommand(midlet));
        detailForm.addCommand(deleteCommand);
        detailForm.addCommand(editSentCommand);
        detailForm.addCommand(editOriginalCommand);
        detailForm.setCommandListener(this);
    }

    private void fillList() throws RecordStoreException {
        // Entries must be loaded before entryCount and getEntry are read. Rows are appended in
        // store order, so a row index doubles as a store index.
        HistoryStore.loadEntries();
        for (int i = 0; i < HistoryStore.entryCount(); i++)
            append(HistoryStore.getEntry(i).getTitle(), null);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == this) {
            if (command == RSTPMIDlet.getOkCommand(midlet)) {
                selectedIndex = getSelectedIndex();
                if (selectedIndex < 0)
                    return;
                HistoryEntry entry = HistoryStore.getEntry(selectedIndex);
                try {
                    // Both texts are read before any item is changed. A read failure therefore
                    // leaves the detail form untouched and shows only the error form.
                    String sentText = HistoryStore.readSecondaryText(selectedIndex);
                    String originalText = HistoryStore.readPrimaryText(selectedIndex);
                    detailForm.setTitle(entry.getDate().toString());
                    numberItem.setText(entry.getTitle());
                    sentTextItem.setText(sentText);
                    originalTextItem.setText(originalText);
                } catch (RecordStoreException e) {
                    MessageForm messageform = new MessageForm(midlet, "Ошибка",
                        "Ошибка при загрузке сообщения", false);
                    RSTPMIDlet.getNavigator(midlet).pushScreen(messageform);
                    return;
                }
                RSTPMIDlet.getNavigator(midlet).pushScreen(detailForm);
            } else if (command == RSTPMIDlet.getBackCommand(midlet)) {
                // Leaving the history frees the loaded entries, and the next HistoryListScreen
                // loads them again.
                HistoryStore.clearEntries();
                RSTPMIDlet.getNavigator(midlet).popScreen();
            } else if (command == clearCommand) {
                confirmAlert = new MessageForm(midlet, "Подтверждение",
                    "Удалить всю историю?", true);
                // A prompt MessageForm has OK and Cancel but no listener of its own, so the answer
                // is handled in the confirmAlert branch below.
                confirmAlert.setCommandListener(this);
                RSTPMIDlet.getNavigator(midlet).pushScreen(confirmAlert);
            }
        } else if (displayable == detailForm) {
            if (command == RSTPMIDlet.getBackCommand(midlet)) {
                RSTPMIDlet.getNavigator(midlet).popScreen();
                selectedIndex = -1;
            } else if (command == deleteCommand) {
                try {
                    // The store entry is removed first, and the list row is deleted only if that
                    // succeeds, which keeps row and store indices matched. On failure the error
                    // form is pushed over the detail form, which stays open.
                    HistoryStore.removeEntry(selectedIndex);
                } catch (RecordStoreException e) {
                    MessageForm messageform = new MessageForm(midlet, "Ошибка",
                        "Ошибка при выполнении операции", false);
                    RSTPMIDlet.getNavigator(midlet).pushScreen(messageform);
                    return;
                }
                delete(selectedIndex);
                selectedIndex = -1;
                RSTPMIDlet.getNavigator(midlet).popScreen();
            } else if (command == editSentCommand) {
                // The text shown in the form is copied rather than reread from the store. The
                // entries are then released and the whole screen stack is cleared, so the input
                // box becomes the only screen.
                RSTPMIDlet.getInputBox(midlet).setString(sentTextItem.getText());
                HistoryStore.clearEntries();
                RSTPMIDlet.getNavigator(midlet).clearScreens();
                RSTPMIDlet.getNavigator(midlet).pushScreen(
                    RSTPMIDlet.getInputBox(midlet));
            } else if (command == editOriginalCommand) {
                RSTPMIDlet.getInputBox(midlet)
                    .setString(originalTextItem.getText());
                HistoryStore.clearEntries();
                RSTPMIDlet.getNavigator(midlet).clearScreens();
                RSTPMIDlet.getNavigator(midlet).pushScreen(
                    RSTPMIDlet.getInputBox(midlet));
            }
        } else if (displayable == confirmAlert) {
            if (command == RSTPMIDlet.getOkCommand(midlet)) {
                // Loaded entries are released before the stores are reset. Any exception from the
                // reset, not only RecordStoreException, produces the error message.
                HistoryStore.clearEntries();
                MessageForm messageform;
                try {
                    HistoryStore.resetStores();
                    messageform = new MessageForm(midlet, "Сообщение",
                        "История успешно очищена", false);
                } catch (Exception e) {
                    messageform = new MessageForm(midlet, "Ошибка",
                        "Ошибка при очистке истории", false);
                }
                // Pops both the confirmation form and this list, so dismissing the result message
                // lands on the screen beneath the history.
                RSTPMIDlet.getNavigator(midlet).popScreens(2);
                RSTPMIDlet.getNavigator(midlet).pushScreen(messageform);
            } else if (command == RSTPMIDlet.getCancelCommand(midlet)) {
                // Pops only the confirmation form, returning to the list unchanged.
                RSTPMIDlet.getNavigator(midlet).popScreen();
            }
        }
    }
}

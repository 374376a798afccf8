/*
 * Lists saved phone book entries and lets the user pick one as the number for NumberInputBox, or
 * add, edit and delete entries. Entries are loaded from BookmarkStore when the screen is built and
 * edited in memory. On leaving, they are written back with saveItems only if the changed flag is
 * set, then released with clearItems. The list, the edit form and the delete confirmation share
 * this listener, and editIndex carries the chosen entry from the list branch to the form or
 * confirmation branch. After every add, edit or delete the store is re-sorted by name and the list
 * rebuilt, so row i matches store entry i.
 */
package fenlera;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreException;

final class PhoneBookScreen extends List implements CommandListener {

    private Command         newRecordCommand;
    private Command         editCommand;
    private Command         deleteCommand;
    private MessageForm     confirmForm;
    private Form            editForm;
    private TextField       nameField;
    private TextField       numberField;
    /**
     * Set by any accepted edit or delete; decides whether leaving writes the store.
     */
    private boolean         changed;
    /**
     * -1 means the edit form creates a new entry. Otherwise it holds the store index being edited
     * or about to be deleted.
     */
    private int             editIndex;
    private final NumberInputBox owner;

    public PhoneBookScreen(NumberInputBox numberBox) throws RecordStoreException {
        super("Телефонная книга", List.IMPLICIT);
        owner = numberBox;
        editForm = null;
        changed = false;
        editIndex = -1;
        // This RuntimeException reaches the catch in NumberInputBox and is shown there as a load
        // error.
        if (!SettingsManager.isPhonebookEnabled())
            throw new RuntimeException();
        BookmarkStore.loadItems();
        addCommand(RSTPMIDlet.getOkCommand(NumberInputBox.getMidlet(owner)));
        addCommand(RSTPMIDlet.getBackCommand(NumberInputBox.getMidlet(owner)));
        newRecordCommand = new Command("Новая запись", Command.SCREEN, 30);
        editCommand = new Command("Редактировать", Command.SCREEN, 40);
        deleteCommand = new Command("Удалить", Command.SCREEN, 50);
        addCommand(newRecordCommand);
        addCommand(editCommand);
        addCommand(deleteCommand);
        setSelectCommand(RSTPMIDlet
            .getOkCommand(NumberInputBox.getMidlet(owner)));
        setCommandListener(this);
        fillList();
    }

    private void fillList() {
        // Clearing first lets the same list be rebuilt after each change without duplicate rows.
        deleteAll();
        for (int i = 0; i < BookmarkStore.getCount(); i++) {
            Bookmark bookmark = BookmarkStore.getItem(i);
            append(bookmark.getName(), null);
        }

    }

    private void fillEditForm(String name, String number) {
        // The form is built on first use and then reused. The Back branch sets it to null, so the
        // next call builds a fresh one. editIndex must be set before this call because it picks
        // the title.
        if (editForm == null) {
            editForm = new Form(editIndex >= 0 ? "Редактирование"
                : "Новая запись");
            // Null arguments become empty fields. Names allow 30 characters without predictive
            // input; numbers allow 20 in phone-number mode.
            nameField = new TextField("Имя", name == null ? "" : name, 30, TextField.NON_PREDICTIVE);
            numberField = new TextField("Номер", number == null ? "" : number, 20, TextField.PHONENUMBER);
            editForm.append(nameField);
            editForm.append(numberField);
            editForm.addCommand(RSTPMIDlet.getOkCommand(NumberInputBox
                .getMidlet(owner)));
            editForm.addCommand(RSTPMIDlet.getBackCommand(NumberInputBox
                .getMidlet(owner)));
            editForm.setCommandListener(this);
        } else {
            editForm.setTitle(editIndex >= 0 ? "Редактирование"
                : "Новая запись");
            nameField.setString(name == null ? "" : name);
            numberField.setString(number == null ? "" : number);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == this) {
            int i = getSelectedIndex();
            // With an empty list i is -1, so OK only closes the screen and leaves the number box
            // unchanged.
            if (command == RSTPMIDlet.getOkCommand(NumberInputBox
                .getMidlet(owner)) && i >= 0)
                owner.setString(BookmarkStore.getItem(i).getValue());
            if (command == RSTPMIDlet.getOkCommand(NumberInputBox
                .getMidlet(owner))
                || command == RSTPMIDlet.getBackCommand(NumberInputBox
                    .getMidlet(owner))) {
                // The screen is popped before saving, so a save error form appears over the number
                // box. The loaded items are cleared whether or not saving failed.
                RSTPMIDlet.getNavigator(NumberInputBox.getMidlet(owner))
                    .popScreen();
                if (changed)
                    try {
                        BookmarkStore.saveItems();
                    } catch (RecordStoreException e) {
                        RSTPMIDlet
                            .getNavigator(NumberInputBox.getMidlet(owner))
                            .pushScreen(
                                new MessageForm(
                                    NumberInputBox.getMidlet(owner),
                                    "Ошибка",
                                    "Ошибка при сохранении телефонной книги",
                                    false));
                    }
                BookmarkStore.clearItems();
            } else if (command == newRecordCommand) {
                // Reset so the form is titled for a new entry and OK adds an entry instead of
                // overwriting one.
                editIndex = -1;
                fillEditForm(null, null);
                RSTPMIDlet.getNavigator(NumberInputBox.getMidlet(owner))
                    .pushScreen(editForm);
            } else if (command == editCommand) {
                if (i < 0)
                    return;
                Bookmark bookmark = BookmarkStore.getItem(i);
                editIndex = i;
                fillEditForm(bookmark.getName(), bookmark.getValue());
                RSTPMIDlet.getNavigator(NumberInputBox.getMidlet(owner))
                    .pushScreen(editForm);
            } else if (command == deleteCommand) {
                if (i < 0)
                    return;
                confirmForm = new MessageForm(
                    NumberInputBox.getMidlet(owner),
                    "Вопрос",
                    "Удалить запись \"" + BookmarkStore.getItem(i).getName() + "\"?",
                    true);
                // Remembered for the confirmation branch, which deletes by this index.
                editIndex = i;
                confirmForm.setCommandListener(this);
                RSTPMIDlet.getNavigator(NumberInputBox.getMidlet(owner))
                    .pushScreen(confirmForm);
            }
        } else if (displayable == editForm) {
            if (command == RSTPMIDlet.getOkCommand(NumberInputBox
                .getMidlet(owner))) {
                String name = nameField.getString();
                String number = numberField.getString();
                // A blank name, or a number that isPhoneNumber rejects, keeps the edit form open
                // under a self-closing error form, so the typed values survive.
                if (name.length() == 0 || !ScreenNavigator.isPhoneNumber(number)) {
                    MessageForm messageform = new MessageForm(
                        NumberInputBox.getMidlet(owner),
                        "Ошибка",
                        "Неправильный ввод",
                        false
                    );
                    RSTPMIDlet.getNavigator(NumberInputBox.getMidlet(owner))
                        .pushScreen(messageform);
                    return;
                }
                // An edit changes the stored Bookmark in place. In either case the re-sort may
                // move the entry to another row, which is why the list is rebuilt.
                if (editIndex < 0)
                    BookmarkStore.addItem(name, number);
                else {
                    Bookmark bookmark = BookmarkStore.getItem(editIndex);
                    bookmark.setName(name);
                    bookmark.setValue(number);
                }
                BookmarkStore.sortByName();
                fillList();
                RSTPMIDlet.getNavigator(NumberInputBox.getMidlet(owner))
                    .popScreen();
                changed = true;
            } else if (command == RSTPMIDlet.getBackCommand(NumberInputBox
                .getMidlet(owner))) {
                RSTPMIDlet.getNavigator(NumberInputBox.getMidlet(owner))
                    .popScreen();
                // Dropping the form discards its fields, so a cancelled edit leaves nothing to
                // reuse.
                editForm = null;
                nameField = null;
                numberField = null;
            }
        } else if (displayable == confirmForm) {
            if (command == RSTPMIDlet.getOkCommand(NumberInputBox
                .getMidlet(owner))) {
                // Deletes the entry whose index was stored when the confirmation was opened, then
                // re-sorts and rebuilds the list as after an edit.
                BookmarkStore.removeItem(editIndex);
                BookmarkStore.sortByName();
                fillList();
                RSTPMIDlet.getNavigator(NumberInputBox.getMidlet(owner))
                    .popScreen();
                changed = true;
            } else if (command == RSTPMIDlet.getCancelCommand(NumberInputBox
                .getMidlet(owner))) {
                RSTPMIDlet.getNavigator(NumberInputBox.getMidlet(owner))
                    .popScreen();
            }
        }
    }
}

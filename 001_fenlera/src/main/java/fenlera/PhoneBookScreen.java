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
    private boolean         changed;
    private int             editIndex;
    private final NumberInputBox owner;

    public PhoneBookScreen(NumberInputBox numberinputbox) throws RecordStoreException {
        super("Телефонная книга", List.IMPLICIT);
        owner = numberinputbox;
        editForm = null;
        changed = false;
        editIndex = -1;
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
        deleteAll();
        int i = 0;
        for (int j = BookmarkStore.getCount(); i < j; i++) {
            Bookmark bookmark = BookmarkStore.getItem(i);
            append(bookmark.getName(), null);
        }

    }

    private void fillEditForm(String s, String s1) {
        if (editForm == null) {
            editForm = new Form(editIndex >= 0 ? "Редактирование"
                : "Новая запись");
            nameField = new TextField("Имя", s == null ? "" : s, 30, TextField.NON_PREDICTIVE);
            numberField = new TextField("Номер", s1 == null ? "" : s1, 20, TextField.PHONENUMBER);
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
            nameField.setString(s == null ? "" : s);
            numberField.setString(s1 == null ? "" : s1);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == this) {
            int i = getSelectedIndex();
            if (command == RSTPMIDlet.getOkCommand(NumberInputBox
                .getMidlet(owner)) && i >= 0)
                owner.setString(BookmarkStore.getItem(i).getValue());
            if (command == RSTPMIDlet.getOkCommand(NumberInputBox
                .getMidlet(owner))
                || command == RSTPMIDlet.getBackCommand(NumberInputBox
                    .getMidlet(owner))) {
                RSTPMIDlet.getNavigator(NumberInputBox.getMidlet(owner))
                    .popScreen();
                if (changed)
                    try {
                        BookmarkStore.saveItems();
                    } catch (RecordStoreException recordstoreexception) {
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
                    (new StringBuffer())
                        .append("Удалить запись \"")
                        .append(
                            BookmarkStore.getItem(i).getName())
                        .append("\"?").toString(), true);
                editIndex = i;
                confirmForm.setCommandListener(this);
                RSTPMIDlet.getNavigator(NumberInputBox.getMidlet(owner))
                    .pushScreen(confirmForm);
            }
        } else if (displayable == editForm) {
            if (command == RSTPMIDlet.getOkCommand(NumberInputBox
                .getMidlet(owner))) {
                String s = nameField.getString();
                String s1 = numberField.getString();
                if (s.length() == 0 || !ScreenNavigator.isPhoneNumber(s1)) {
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
                if (editIndex < 0)
                    BookmarkStore.addItem(s, s1);
                else {
                    Bookmark bookmark;
                    (bookmark = BookmarkStore.getItem(editIndex)).setName(s);
                    bookmark.setValue(s1);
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
                editForm = null;
                nameField = null;
                numberField = null;
            }
        } else if (displayable == confirmForm) {
            if (command == RSTPMIDlet.getOkCommand(NumberInputBox
                .getMidlet(owner))) {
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

package fenlera;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStoreException;

/**
 * This class implements a screen for viewing, sending, and deleting draft
 * messages.
 */
final class DraftListScreen extends List implements CommandListener {
  /** Command that deletes all existing drafts. */
  private Command deleteAllCommand;

  /** Reference to the owning midlet. */
  private final RSTPMIDlet midlet;

  /** Form used for displaying contents of draft messages. */
  private Form draftForm;

  /** Form item used in {@link #draftForm} for displaying message contents. */
  private StringItem bodyItem;

  /** Index of the last draft selected by the user to view or delete. */
  private int selectedIndex;

  /**
   * Enforces user to confirm the "delete all drafts" operation.
   *
   * @see #deleteAllCommand
   */
  private MessageForm confirmDialog;

  /** The currently viewed draft. */
  private PageEntry currentDraft;

  /** Command that removes the selected draft. */
  private Command deleteDraftCommand;

  /**
   * Creates a new draft list screen by loading a list of drafts from the
   * persistent storage and initializing the command set used for it's
   * operation.
   *
   * @param midlet Reference to the calling {@link RSTPMIDlet}.
   */
  public DraftListScreen(RSTPMIDlet midlet) throws RecordStoreException {
    super("Черновики", List.IMPLICIT);

    // Record the reference to the midlet.
    this.midlet = midlet;

    // No draft is selected yet.
    selectedIndex = -1;

    // The confirmation dialog is created on demand.
    confirmDialog = null;

    // Load a list of messages from the store.
    PageStore.loadPages();

    // Append draft list to the screen.
    refreshList();

    // Setup the command set.
    deleteAllCommand = new Command(
      "Удалить все", Command.SCREEN, 30
    );
    // OK is both a menu command and the select command, so choosing a row in this implicit list
    // arrives in commandAction as OK.
    addCommand(RSTPMIDlet.getOkCommand(midlet));
    addCommand(RSTPMIDlet.getBackCommand(midlet));
    addCommand(deleteAllCommand);

    // Setup select command.
    setSelectCommand(RSTPMIDlet.getOkCommand(midlet));

    // Pass notifications.
    setCommandListener(this);

    // Setup contents viewer.
    draftForm = new Form("");
    bodyItem = new StringItem(null, null);
    deleteDraftCommand = new Command(
      "Удалить", Command.SCREEN, 30
    );
    draftForm.append(bodyItem);
    draftForm.addCommand(RSTPMIDlet.getOkCommand(midlet));
    draftForm.addCommand(RSTPMIDlet.getBackCommand(midlet));
    draftForm.addCommand(deleteDraftCommand);
    draftForm.setCommandListener(this);
  }

  /** Loads screen elements from in-memory copy of the drafts. */
  private void refreshList() {
    // The list is rebuilt from scratch, so rows always match the current in-memory drafts.
    deleteAll();
    // Add draft contents and titles from the in-memory copy of the drafts.
    for (int pageIdx = PageStore.getPageCount() - 1; pageIdx >= 0; --pageIdx) {
      // Rows are appended from the last page to the first, so row r shows page count-r-1; with 3
      // pages, row 0 is page 2.
      PageEntry pe = PageStore.getPage(pageIdx);
      append(pe.getDisplayTitle(), null);
    }
  }

  /**
   * Implements command actions for the draft list screen.
   */
  public final void commandAction(Command command, Displayable screen) {
    if (screen == this) {
      if (command == RSTPMIDlet.getOkCommand(midlet)) {
        // Get selection.
        selectedIndex = getSelectedIndex();
        // -1 when the list is empty.
        if (selectedIndex < 0) return;
        // "N" -> "count-idx-1".
        int pageIdx = PageStore.getPageCount() - selectedIndex - 1;
        // Get contents of the selected draft and display them.
        try {
          // Inverts the row order of refreshList: with 5 pages, row 1 is page 3.
          PageStore.loadText(pageIdx);
        } catch (RecordStoreException e) {
          RSTPMIDlet.getNavigator(midlet).pushScreen(new MessageForm(
            midlet,
            "Ошбика",
            "Ошибка при загрузке черновика",
            false
          ));
          // The draft form is not shown when its text could not be loaded.
          return;
        }
        currentDraft = PageStore.getPage(pageIdx);
        draftForm.setTitle(currentDraft.getTimestamp().toString());
        bodyItem.setText(currentDraft.getTitle());
        RSTPMIDlet.getNavigator(midlet).pushScreen(draftForm);
      } else if (command == RSTPMIDlet.getBackCommand(midlet)) {
        // Drafts are dropped from memory on leaving; the constructor loads them again.
        PageStore.unload();
        RSTPMIDlet.getNavigator(midlet).popScreen();
      } else if (command == deleteAllCommand) {
        // Create a confirmation dialog if it does not exist.
        if (confirmDialog == null) confirmDialog = new MessageForm(
          midlet,
          "Вопрос",
          "Удалить все черновики?",
          true
        );
        // Show the dialog.
        confirmDialog.setCommandListener(this);
        // The dialog is reused, and its listener is set again before each show.
        RSTPMIDlet.getNavigator(midlet).pushScreen(confirmDialog);
      }
    } else if (screen == draftForm) {
      if (command == RSTPMIDlet.getOkCommand(midlet)) {
        // Send command. Redirect it to the input box.
        RSTPMIDlet.setInputTextAndUpdate(midlet, currentDraft.getTitle());
        // The draft text goes into the input box before pages are unloaded; clearing the stack
        // means Back cannot return to this list.
        PageStore.unload();
        RSTPMIDlet.getNavigator(midlet).clearScreens();
        RSTPMIDlet.getNavigator(midlet).pushScreen(
          RSTPMIDlet.getInputBox(midlet)
        );
      } else if (command == RSTPMIDlet.getBackCommand(midlet)) {
        // Back command. Close single form.
        RSTPMIDlet.getNavigator(midlet).popScreen();
      } else if (command == deleteDraftCommand) {
        // Delete current draft.
        try {
          // Same reversed mapping as for viewing; selectedIndex still holds the row chosen before
          // the form was shown.
          PageStore.removePage(PageStore.getPageCount() - selectedIndex - 1);
          refreshList();
        } catch (RecordStoreException e) {
          // Pop the draft form so the error appears over the list.
          RSTPMIDlet.getNavigator(midlet).popScreen();
          RSTPMIDlet.getNavigator(midlet).pushScreen(new MessageForm(
            midlet,
            "Ошибка",
            "Ошибка при выполнении операции",
            false
          ));
          return;
        }
        RSTPMIDlet.getNavigator(midlet).popScreen();
      }
    } else if (screen == confirmDialog) {
      if (command == RSTPMIDlet.getOkCommand(midlet)) {
        // The user has confirmed the operation.
        // Erase everything from the storage.
        try {
          PageStore.removeAll();
        } catch (RecordStoreException e) {
          // The stack here ends with the list and the dialog; popping two removes both, so a list
          // with stale rows is not shown again.
          RSTPMIDlet.getNavigator(midlet).popScreens(2);
          RSTPMIDlet.getNavigator(midlet).pushScreen(new MessageForm(
            midlet,
            "Ошибка",
            "Ошибка при выполнении операции",
            false
          ));
          return;
        }
        PageStore.unload();
        RSTPMIDlet.getNavigator(midlet).popScreens(2);
        RSTPMIDlet.getNavigator(midlet).pushScreen(new MessageForm(
          midlet,
          "Сообщение",
          "Все черновики удалены",
          false
        ));
        return;
      }
      // Cancel closes the dialog only, leaving drafts intact.
      if (command == RSTPMIDlet.getCancelCommand(midlet)) {
        RSTPMIDlet.getNavigator(midlet).popScreen();
      }
    }
  }
}

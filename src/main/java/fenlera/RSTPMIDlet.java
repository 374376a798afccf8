package fenlera;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

// This is MIDlet class of the RST+ application

public class RSTPMIDlet extends MIDlet implements CommandListener {
    private boolean firstLaunch = true;  // flag: if set, the current text is always saved
                                         // as the draft on exit
    private boolean paused = false;  // flag: we're in app-paused state and the main
                                     // form is hidden
    private Display display = null;  // top-level display reference - set in startApp()
    private ScreenNavigator navigator;  // screen navigator for the whole application
    private boolean compactMenu = false;  // flag: swap the command types of "OK"/"Edit"
                                          // and "Cancel"/"Back" commands

    private Command okCommand;  // "OK" command
    private Command exitCommand;  // "Exit" command
    private Command cancelCommand;  // "Cancel" command
    private Command backCommand;  // "Back" command

    private Form mainForm;  // form to show translit messages etc.
    private StringItem outputItem;  // text item to show translit messages
    private Command editCommand;  // "Edit" command on the form
    private Command sendCommand;  // "Send message" command on the form
    private Command translitCommand;  // "Transliterate to editor" command
    private Command sentCommand;  // "Sent messages..." command
    private Command settingsCommand;  // "Settings" command
    private Command aboutCommand;  // "About" command

    private TextBox inputBox;  // input text box
    private Command saveDraftCommand;  // "Save draft" command on the input screen
    private Command draftsCommand;  // "Load drafts" command on the input screen
    private Command clearCommand;  // "Clear" command on the input screen

    private String inputText = ""; // text entered in the input box
    private String translitText = "";  // translit text shown in the form
    private String savedText = null;  // text known to be stored as the draft,
                                      // used on exit
    private MessageForm confirmAlert = null;  // used in the "Clear" command to confirm text drop
    
    // Creates the application UI, loads the settings and the saved draft into the
    // input box. On resume from the paused state does nothing.

    public void startApp() {
        String draft;  // draft text loaded into the input box at startup
        
        // On resume only the flag is reset. The UI and navigator from the first start are kept.
        if (paused) {
            paused = false;
            return;
        }
         
        // Initialize the main form
        
        display = Display.getDisplay(this);  // save display reference
        mainForm = new Form("");

        // Load the draft and ignore errors there
        
        try {
            // Any draft load failure just starts with an empty box.
            draft = DraftStore.readDraft();
        } catch (Exception e) {
            draft = null;
        }

        // Load and apply the stored settings; on failure reset them and
        // show an error alert

        try {
            SettingsManager.load();  // load stored settings
            
            // Stores are enabled before the main form's commands are built, since the Sent command
            // depends on HistoryStore.isEnabled().
            BookmarkStore.setEnabled(SettingsManager.isPhonebookEnabled());
            HistoryStore.setEnabled(SettingsManager.getHistorySize() != 0);
            
            TranslitAlgorithm.set4Used(SettingsManager.isUse4());
            TranslitAlgorithm.setXUsed(SettingsManager.isUseX());
            TranslitAlgorithm.setSoftSignOmited(SettingsManager.isOmitSoftSign());
            TranslitAlgorithm.setUseW(SettingsManager.isUseW());
            TranslitAlgorithm.setUltraMode(SettingsManager.isUltraMode());
            
        } catch (Exception e) {
            try {
                SettingsManager.clear();
            } catch (Exception e1) {}
            Alert alert = new Alert("Ошибка", "Ошибка при инициализации приложения", null, AlertType.ERROR);
            display.setCurrent(alert, mainForm);
        }

        // Read before the commands are created, because it fixes which types OK/Edit and
        // Cancel/Back get.
        compactMenu = SettingsManager.isSwapButtons();

        // Create commands for the main form
        
        exitCommand = new Command("Выход", Command.EXIT, 100);
        outputItem = new StringItem(null, "", Item.PLAIN);
        mainForm.append(outputItem);
        // With compactMenu, Edit and OK take the BACK type and Cancel and Back take the OK type.
        editCommand  = new Command("Редакт.",  compactMenu ? Command.BACK : Command.OK, 10);
        cancelCommand = new Command("Отмена", compactMenu ? Command.OK : Command.CANCEL, 90);
        backCommand = new Command("Назад",  compactMenu ? Command.OK : Command.BACK, 90);
        okCommand  = new Command("ОК",      compactMenu ? Command.BACK : Command.OK, 10);
        sendCommand  = new Command("Отправить...",  Command.SCREEN, 20);
        sentCommand = new Command("Отправленные", Command.SCREEN, 30);
        translitCommand = new Command("Транслит в редактор", Command.SCREEN, 40);
        settingsCommand = new Command("Настройки...", Command.SCREEN, 50);        
        aboutCommand  = new Command("О программе...",  Command.SCREEN, 80);  
        mainForm.addCommand(editCommand);
        mainForm.addCommand(sendCommand);
        mainForm.addCommand(translitCommand);
        if (HistoryStore.isEnabled()) mainForm.addCommand(sentCommand);
        mainForm.addCommand(settingsCommand);
        mainForm.addCommand(aboutCommand);
        mainForm.addCommand(exitCommand);
        mainForm.setCommandListener(this);

        // Create the text box for RST entry

        inputBox = new TextBox("RST", "", 456, TextField.ANY);
        saveDraftCommand  = new Command("Сохр. черновик",  Command.SCREEN, 30);
        draftsCommand = new Command("Черновики", Command.SCREEN, 40);
        clearCommand = new Command("Очистить", Command.SCREEN, 50);
        inputBox.addCommand(okCommand);
        inputBox.addCommand(saveDraftCommand);
        inputBox.addCommand(draftsCommand);
        inputBox.addCommand(clearCommand);
        inputBox.addCommand(aboutCommand);
        inputBox.setCommandListener(this);

        // Initialize the navigator and set current screens

        navigator = new ScreenNavigator(display, mainForm);

        if (draft != null && draft.length() > 0) {
            setInputText(draft);  // transliterate draft into the output form
            // Matches the stored draft, so exit does not store it again.
            savedText = draft;  // no need to re-save the draft on exit
        }
        else setInputText("");
        
        navigator.pushScreen(inputBox);        
    }
    
    // Hides the display and marks the MIDlet as paused, so that startApp()
    // skips the initialization on resume.

    public void pauseApp() {
        // Makes startApp() return early on resume.
        paused = true;
        display.setCurrent(null);
        notifyPaused();
    }

    // On unconditional destroy saves the current text as the draft (or clears the
    // draft) and exits; otherwise pauses the MIDlet.

    public void destroyApp(boolean unconditional) {
        // A conditional destroy is answered by pausing instead.
        if (!unconditional) { pauseApp(); return; }

        try {
            // Reads the box first, so edits not yet confirmed with OK are saved too.
            updateView();  // ensure that inputText is refreshed
            // && binds first: on first launch the text is always saved; otherwise only changed
            // non-empty text is. An unchanged or empty text clears the draft.
            if (firstLaunch || savedText == null && inputText.length() > 0)
                DraftStore.saveDraft(inputText);
                else DraftStore.saveDraft(null);
        } catch (Exception e) {
            // errors while saving the draft are ignored
        }
        
        notifyDestroyed();
    }

    // Reads the input box and refreshes the transliterated text in the form

    private void updateView() {
        inputText = inputBox.getString();

        // After text has been changed the saved draft no longer corresponds
        // to the text, so clear it
        if (savedText != null && !savedText.equals(inputText)) savedText = null;

        // Transliterate text and show transliterated text in the form
        translitText = TranslitAlgorithm.transliterate(inputText);
        Position outSize = ScreenNavigator.getSegmentInfo(translitText);
        Position inSize = ScreenNavigator.getSegmentInfo(inputText);
        // Example title: "TR 2:40 RU 2:?" when both counts are equal.
        mainForm.setTitle("TR " + outSize.toString() + " RU " + inSize.formatAgainst(outSize));
        outputItem.setText(translitText);
    }
    
    // Sets the text in the input box, sets text variables and refreshes the form

    private void setInputText(String in) {
        // inputText keeps the full string even when the box receives only the first 456
        // characters.
        if (!inputBox.getString().equals(in))
            // truncate the text to max box size if it is longer
            inputBox.setString(in.length() > 456 ? in.substring(0, 456) : in);

        inputText = in;
        translitText = TranslitAlgorithm.transliterate(inputText);

        // Show transliterated text in the form
        Position outSize = ScreenNavigator.getSegmentInfo(translitText);
        Position inSize = ScreenNavigator.getSegmentInfo(inputText);
        mainForm.setTitle("TR " + outSize.toString() + " RU " + inSize.formatAgainst(outSize));
        outputItem.setText(translitText);
    }

    // Processes user commands.
    // * About -> show about screen
    // * Exit -> get out of the application
    // * Edit -> show text box
    // * Send -> show number box for the recipient's address
    // * Transliterate to editor -> show edit box with transliterated text
    // * Sent -> show sent messages
    // * Settings -> show settings box
    // * OK (from text box) -> save text, update screen and go back
    // * Save draft, Drafts, Clear (from text box) -> draft and text handling

    public void commandAction(Command cm, Displayable dp) {        

        // Handled before the screen checks because both mainForm and inputBox carry this command.
        if (cm == aboutCommand) {
            // show about box
            MessageForm introBox = new MessageForm(this, "О программе",
                "Russian SMS Transliterator v 0.3.1 (testing). Программа предназначена для отправки SMS на "
                + "русском языке в транслитерации. Программа не использует интернет и короткие номера, "
                + "сообщение отправляется непосредственно с Вашего телефона непосредственно на номер адресата. Программа "
                + "распространяется бесплатно по условиям лицензии GPL v.2 или более поздней версии GPL. Автор Иван Петров "
                + "(Ivan Petrov). Подробная информация на rstapp.example. Спасибо пользователям под никами "
                + "Tester1 и Tester2 за помощь в тестировании приложения.", false);
            navigator.pushScreen(introBox);
            return;
        }

        // If we're in the main form
        
        if (dp == mainForm) {
            if (cm == editCommand) {  // user wants to edit already entered text
                navigator.pushScreen(inputBox);
            }
            else if (cm == exitCommand) {  // exit the application
                destroyApp(true);
            }
            else if (cm == sendCommand) {  // send message

                // The transliterated text is what gets sent, so its length decides.
                if (translitText.length() == 0) {  // show an error if the message is empty
                    MessageForm errorBox = new MessageForm(
                            this, "Ошибка", "Нельзя отправить пустое сообщение", false);
                    navigator.pushScreen(errorBox);
                    return;
                }

                // Request the phone number
                NumberInputBox addressBox = new NumberInputBox(this);
                navigator.pushScreen(addressBox);
            }
            else if (cm == translitCommand) {  // transliterate and edit message
                // Replaces the input with its transliteration before opening the editor.
                setInputText(translitText);
                navigator.pushScreen(inputBox);
            }
            else if (cm == sentCommand) {  // view already sent messages
                if (HistoryStore.isEnabled()) {
                    try {
                        HistoryListScreen hListForm = new HistoryListScreen(this);
                        navigator.pushScreen(hListForm);
                    } catch (Exception e) {
                        MessageForm errorBox = new MessageForm(
                                this, "Ошибка", "Ошибка при загрузке истории", false);
                        navigator.pushScreen(errorBox);
                    }
                } 
            }
            else if (cm == settingsCommand) {  // edit settings
                SettingsForm sBox = new SettingsForm(this);
                navigator.pushScreen(sBox);
            }
        }
        
        // Else if we're in the input box

        else if (dp == inputBox) {
            if (cm == okCommand) {  // save text into member
                // Refreshes the form before popping, so the form shows the new text.
                updateView();
                // Return to the previous screen
                navigator.popScreen();
            }
            else if (cm == saveDraftCommand) {  // save current draft to RS
                try {
                    String draft = inputBox.getString();
                    // Empty text is skipped without any message.
                    if (draft.length() == 0) return;  // don't save empty drafts

                    PageStore.addPage(draft);
                    
                    // Success: inform the user
                    MessageForm savedBox = new MessageForm(this, "Сообщение", "Черновик сохранен", false);
                    navigator.pushScreen(savedBox);
                } catch (RecordStoreException e) {
                    MessageForm savedBox = new MessageForm(this, "Ошибка", "Ошибка при сохранении черновика", false);
                    navigator.pushScreen(savedBox);
                }
            }
            else if (cm == draftsCommand) {  // view and load saved drafts
                try {
                    DraftListScreen dList = new DraftListScreen(this);
                    navigator.pushScreen(dList);
                } catch (RecordStoreException e) {
                    MessageForm savedBox = new MessageForm(this, "Ошибка", "Ошибка при загрузке черновиков", false);
                    navigator.pushScreen(savedBox);
                }
            }
            else if (cm == clearCommand) {  // empty the input box
                confirmAlert = new MessageForm(this, "Вопрос", "Удалить весь набранный текст?", true);
                // Replaces the prompt form's handling with this MIDlet's, which takes its OK and
                // Cancel.
                confirmAlert.setCommandListener(this);
                navigator.pushScreen(confirmAlert);
            }
        }
        
        // Else if we're in the "confirm" alert then process the confirmation

        else if (dp == confirmAlert) {
            if (cm == okCommand) {
                setInputText("");
                // Cleared after use, so the dp check cannot match a closed form later.
                confirmAlert = null;

                navigator.popScreen();  // return to the inputBox
            }
            else if (cm == cancelCommand) {
                confirmAlert = null;
                navigator.popScreen();
            }
        }
    }
    
    // Fields access methods

    static Display getDisplay(RSTPMIDlet midlet)
        { return midlet.display; }
    
    static ScreenNavigator getNavigator(RSTPMIDlet midlet)
        { return midlet.navigator; }
    
    static Command getBackCommand(RSTPMIDlet midlet)
        { return midlet.backCommand; }
    
    static Command getCancelCommand(RSTPMIDlet midlet)
        { return midlet.cancelCommand; }
    
    static Command getOkCommand(RSTPMIDlet midlet)
        { return midlet.okCommand; }

    static String getInputText(RSTPMIDlet midlet)
        { return midlet.inputText; }

    static String getTranslitText(RSTPMIDlet midlet)
        { return midlet.translitText; }
    
    static TextBox getInputBox(RSTPMIDlet midlet)
        { return midlet.inputBox; }
    
    // Forces the application to set the internal text and update the screen

    static void setInputTextAndUpdate(RSTPMIDlet midlet, String text) {
        midlet.setInputText(text);
    }
    
    // Refresh app states based on settings (translit, history etc.)

    static void refreshSettings(RSTPMIDlet midlet) {
        
        // Refresh settings-based transliteration options
        TranslitAlgorithm.set4Used(SettingsManager.isUse4());
        TranslitAlgorithm.setXUsed(SettingsManager.isUseX());
        TranslitAlgorithm.setSoftSignOmited(SettingsManager.isOmitSoftSign());
        TranslitAlgorithm.setUseW(SettingsManager.isUseW());
        TranslitAlgorithm.setUltraMode(SettingsManager.isUltraMode());
        
        // Only the flag changes. Commands already built keep their types until the next start.
        midlet.compactMenu = SettingsManager.isSwapButtons();
        
        // updateView also reads the box, so unconfirmed edits in it become inputText.
        midlet.updateView();  // show transliterated text with the new settings
        
        // Refresh phone-service settings
        BookmarkStore.setEnabled(SettingsManager.isPhonebookEnabled());
               
        int newSize = SettingsManager.getHistorySize();
        // State before this change. The Sent command is added or removed only on a transition, so
        // it is never added twice.
        boolean nowUse = HistoryStore.isEnabled();
        if (newSize == 0) {
            HistoryStore.setEnabled(false);
            if (nowUse) midlet.mainForm.removeCommand(midlet.sentCommand);
        }
        else {
            HistoryStore.setEnabled(true);
            // Shrinking the limit trims stored entries, and a trim failure is ignored.
            try { HistoryStore.trimToLimit(); } catch (RecordStoreException e) {}
            if (!nowUse) midlet.mainForm.addCommand(midlet.sentCommand);
        }
    }

    // Sets the text known to be stored as the draft

    static String setSavedText(RSTPMIDlet midlet, String text) {
        midlet.savedText = text;
        return text;
    }

    // Clears the first-launch flag; always returns false

    static boolean clearFirstLaunch(RSTPMIDlet midlet, boolean autodraft) {
        // Once cleared, destroyApp saves only changed non-empty text as the draft.
        midlet.firstLaunch = false;
        return false;
    }

}

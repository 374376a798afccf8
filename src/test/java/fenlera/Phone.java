package fenlera;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

// Test helper: starts the RST+ MIDlet in MicroEmulator with no window, as
// Headless does, and drives it as a user does. The MIDlet's classes keep
// static state for the JVM's life: a test leaves no history list open.
final class Phone {
    private final Common emulator;
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();

    Phone() {
        // Sent messages are printed to standard output, so it is redirected to this buffer before
        // the MIDlet starts. Auto-flush makes each line visible at once. Each new Phone replaces
        // System.out again for the rest of the JVM.
        System.setOut(new PrintStream(console, true));
        // A context with a no-UI display component runs the emulator without a window.
        emulator = new Common(new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                // Resources are looked up through the running MIDlet's class, so they can only be
                // read once a MIDlet is current.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        });
        // "--rms memory" keeps the record stores in memory rather than in files.
        emulator.initParams(new ArrayList<String>(Arrays.asList(
                "--usesystemclassloader", "--rms", "memory", "fenlera.RSTPMIDlet")),
            new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
            J2SEDevice.class);
        start();
    }

    // Starts the MIDlet (again, on the same record stores) and waits for the editor
    void start() {
        emulator.initMIDlet(true);
        waitFor("RST");
    }

    // What was printed to standard output, where the SMS stand-in sends to
    String console() {
        try {
            // Decoded with file.encoding so that Cyrillic text printed through the default
            // PrintStream reads back as sent.
            return console.toString(System.getProperty("file.encoding"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    void pause() {
        // Calls the lifecycle method directly, then waits for whatever it queued to run.
        MIDletBridge.getMIDletAccess().pauseApp();
        settle();
    }

    void resume() throws Exception {
        MIDletBridge.getMIDletAccess().startApp();
        settle();
    }

    private DisplayAccess access() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    Displayable screen() {
        return access().getCurrent();
    }

    String title() {
        return screen().getTitle();
    }

    // Waits until the events queued so far have run
    void settle() {
        Display display = access().getDisplay();
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially runs the runnable after the events already queued on the display, so the
        // latch only falls once they have run.
        display.callSerially(new Runnable() {
            public void run() { done.countDown(); }
        });
        try {
            // Fails the test instead of waiting forever if the queue does not drain within 10
            // seconds.
            assertTrue("the phone hangs", done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    // Waits for a screen with the given title
    Displayable waitFor(String title) {
        // Polls every 25 ms up to 200 times, about 5 seconds in all.
        for (int i = 0; i < 200; ++i) {
            // There is no display access until the MIDlet has started, so a null access counts as
            // no screen yet.
            Displayable current = access() == null ? null : screen();
            if (current != null && title.equals(current.getTitle())) return current;
            sleep(25);
        }
        // The failure message names the screen that is showing instead, together with its text.
        fail("no screen \"" + title + "\", but \"" + (screen() == null ? null : title()) + "\": " + text());
        return null;
    }

    // Fires the current screen's command with the given label
    void press(String label) {
        Command command = command(label);
        if (command == null) fail("no command \"" + label + "\" on \"" + title() + "\"");
        // Delivers the command as if the user had chosen it. settle() then waits until its handler
        // has run, so the next call sees the new screen.
        access().commandAction(command, screen());
        settle();
    }

    boolean has(String label) {
        return command(label) != null;
    }

    Command command(String label) {
        for (Command command : commands(screen()))
            if (command.getLabel().equals(label)) return command;
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<Command> commands(Displayable screen) {
        try {
            // Displayable has no public way to list its commands, so its getCommands is called by
            // reflection and the returned Vector is copied.
            Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
            getCommands.setAccessible(true);
            return new ArrayList<Command>((Vector<Command>) getCommands.invoke(screen));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Types the text in the editor, ОК, and sends it from the main form to the number
    void send(String text, String number) {
        // Opens the editor first when another screen is current. That screen must offer a Редакт.
        // command, or press fails.
        if (!"RST".equals(title())) press("Редакт.");
        type(text);
        press("ОК");
        press("Отправить...");
        // The number goes into the text box that Отправить... opens.
        type(number);
        press("ОК");
    }

    // Types into the current text box, or into the form's text field with the label
    void type(String text) {
        ((TextBox) screen()).setString(text);
    }

    void type(String label, String text) {
        ((TextField) item(label)).setString(text);
    }

    // Sets the choices of the form's choice group with the label
    void check(String label, boolean... flags) {
        ((Choice) item(label)).setSelectedFlags(flags);
    }

    /**
     * Items are matched by exact label, and the first match wins.
     */
    private Item item(String label) {
        Form form = (Form) screen();
        for (int i = 0; i < form.size(); ++i)
            if (label.equals(form.get(i).getLabel())) return form.get(i);
        throw new AssertionError("no item \"" + label + "\" on \"" + form.getTitle() + "\"");
    }

    // Selects a row of the current list; pick also fires its select command
    void select(int row) {
        ((javax.microedition.lcdui.List) screen()).setSelectedIndex(row, true);
    }

    void pick(int row) {
        select(row);
        press("ОК");
    }

    // What the current screen shows: a form's items, a list's rows or a text box's text
    String text() {
        Displayable current = screen();
        StringBuilder shown = new StringBuilder();
        // A text box's text is returned untrimmed. Lists and forms are trimmed, which drops the
        // newline after the last item.
        if (current instanceof TextBox) return ((TextBox) current).getString();
        if (current instanceof javax.microedition.lcdui.List) {
            javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current;
            for (int i = 0; i < list.size(); ++i) shown.append(i > 0 ? "\n" : "").append(list.getString(i));
        }
        if (current instanceof Form) {
            Form form = (Form) current;
            for (int i = 0; i < form.size(); ++i) {
                Item item = form.get(i);
                // Label and text are joined with nothing between them, so any separator must be
                // part of one of them.
                if (item.getLabel() != null) shown.append(item.getLabel());
                if (item instanceof StringItem) shown.append(((StringItem) item).getText());
                if (item instanceof TextField) shown.append(((TextField) item).getString());
                shown.append('\n');
            }
        }
        return shown.toString().trim();
    }

    /**
     * Returns "" when times is 0 or less.
     */
    static String repeat(String s, int times) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < times; ++i) text.append(s);
        return text.toString();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}

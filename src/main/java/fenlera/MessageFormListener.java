/*
 * Closes a plain MessageForm on any command by popping the navigator, but only while that form is
 * the top screen, so it never pops a different screen.
 */
package fenlera;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class MessageFormListener implements CommandListener {

    private final MessageForm form;

    MessageFormListener(MessageForm form, RSTPMIDlet midlet) {
        this.form = form;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (RSTPMIDlet.getNavigator(MessageForm.getMidlet(form))
            .currentScreen() == form)
            RSTPMIDlet.getNavigator(MessageForm.getMidlet(form)).popScreen();
    }
}

/*
 * Shows one text line with OK and, for a prompt, Cancel. A prompt leaves command handling to the
 * caller's listener, while a plain form closes itself through MessageFormListener.
 */
package fenlera;

import javax.microedition.lcdui.Form;

final class MessageForm extends Form {

    private final RSTPMIDlet midlet;

    public MessageForm(RSTPMIDlet owner, String title, String text,
        boolean promptBox) {
        super(title);
        midlet = owner;
        append(text);
        addCommand(RSTPMIDlet.getOkCommand(midlet));
        if (promptBox)
            addCommand(RSTPMIDlet.getCancelCommand(midlet));
        else
            setCommandListener(new MessageFormListener(this, owner));
    }

    static RSTPMIDlet getMidlet(MessageForm form) {
        return form.midlet;
    }
}

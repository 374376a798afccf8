/*
 * Types Russian text and checks the main form: 11 Latin characters leave 160-11=149, and as
 * Russian 70-11=59.
 */
package fenlera;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void transliteratesTheEditorsTextIntoTheMainForm() {
        Phone phone = new Phone();
        phone.type("Привет, мир");
        phone.press("ОК");
        assertEquals("Privet, mir", phone.text());
        assertEquals("TR 1:149 RU 1:59", phone.title());
    }
}

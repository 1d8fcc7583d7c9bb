/*
 * Tests the watcher from MaskEditUtil.mask on a real EditText under Robolectric, and
 * MaskEditUtil.unmask. Each # in a mask takes one digit and other characters are inserted as
 * typed, while "?" separates alternatives picked by how many digits there are.
 */
package br.com.nortenex.caemarcm.utils;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MaskEditUtilTest {

    private EditText maskedField(String mask) {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        // The watcher is built for the same field it is attached to.
        field.addTextChangedListener(MaskEditUtil.mask(field, mask));
        return field;
    }

    @Test
    public void cpfCnpjMaskPicksTheAlternativeByDigitCount() {
        EditText field = maskedField("###.###.###-##?##.###.###/####-##");
        field.setText("12345678901");
        assertEquals("123.456.789-01", field.getText().toString());
        // The twelfth digit typed switches to the CNPJ form.
        field.append("2");
        // Twelve digits no longer fit the eleven-digit form, so the second form is filled only as
        // far as the digits reach.
        assertEquals("12.345.678/9012", field.getText().toString());
        // Seventeen digits against fourteen places: the three extra digits are dropped.
        field.setText("12345678000195999");
        assertEquals("12.345.678/0001-95", field.getText().toString());
    }

    @Test
    public void phoneMaskFormatsAsTypedAndErasesCleanly() {
        EditText field = maskedField("(##)#####-####");
        for (char c : "98912345678".toCharArray())
            field.append(String.valueOf(c));
        assertEquals("(98)91234-5678", field.getText().toString());
        field.setText("(98)9");
        // Deleting the last "9" from "(98)9" leaves "(98)", and the watcher also drops the
        // dangling ")".
        field.getText().delete(4, 5);
        assertEquals("(98", field.getText().toString());
    }

    @Test
    public void unmaskKeepsOnlyTheDigitsOfAServerPhone() {
        assertEquals("98912345678", MaskEditUtil.unmask("(98) 91234-5678"));
    }
}

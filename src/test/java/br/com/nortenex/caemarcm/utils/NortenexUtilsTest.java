/*
 * Tests three NortenexUtils helpers under Robolectric: handler dispatch through fireHandlers, CNPJ
 * formatting, and image-to-Base64 conversion of an unreadable URI.
 */
package br.com.nortenex.caemarcm.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import br.com.nortenex.caemarcm.entities.MyHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NortenexUtilsTest {

    @Test
    public void fireHandlersDropsOneShotHandlersAndKeepsTheOthers() {
        final ArrayList<String> received = new ArrayList<>();
        // Built with false: the last assertion shows this handler is removed from the list after
        // its first message.
        MyHandler oneShot = new MyHandler(false) {
            @Override
            public void handleMessage(Message msg) {
                received.add("oneShot " + msg.what + " " + msg.getData().getString("k"));
            }
        };
        // Built with true: this handler stays in the list and receives both messages.
        MyHandler keepAlive = new MyHandler(true) {
            @Override
            public void handleMessage(Message msg) {
                received.add("keepAlive " + msg.what);
            }
        };
        ArrayList<MyHandler> handlers = new ArrayList<>(Arrays.asList(oneShot, keepAlive));
        Bundle b = new Bundle();
        b.putString("k", "v");

        NortenexUtils.fireHandlers(handlers, 6, b);
        NortenexUtils.fireHandlers(handlers, 2, b);

        // Each message carries the given what and bundle, and handlers receive it in list order.
        assertEquals(Arrays.asList("oneShot 6 v", "keepAlive 6", "keepAlive 2"), received);
        // The caller's list is changed in place: only the handler built with true remains.
        assertEquals(Arrays.asList(keepAlive), handlers);
    }

    @Test
    public void maskToCNPJRestoresTheLeadingZeros() {
        // Thirteen digits come back padded with a leading zero to fourteen, then formatted.
        assertEquals("01.234.567/0001-95", NortenexUtils.maskToCNPJ("1234567000195", RuntimeEnvironment.getApplication()));
    }

    @Test
    public void anImageThatCannotBeReadGivesNoBase64() {
        // An image URI with nothing behind it gives null rather than an exception.
        assertNull(NortenexUtils.treatBitMapReturnBase64String(RuntimeEnvironment.getApplication(),
                Uri.parse("content://media/external/images/media/404"), 100, 100));
    }
}

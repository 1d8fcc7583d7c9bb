package br.com.nortenex.caemarcm.entities;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler on the main looper that carries a keep-alive flag. NortenexUtils.fireHandler and
 * fireHandlers dispatch to it at once and drop it afterwards unless isKeepAlive() is true, so a
 * handler built with false answers a single message. handleMessage is Handler's own, empty unless
 * a subclass overrides it.
 */
public class MyHandler extends Handler {
    private boolean keepAlive;

    public MyHandler(boolean keepAlive) {
        super(Looper.getMainLooper());
        this.keepAlive = keepAlive;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }
}

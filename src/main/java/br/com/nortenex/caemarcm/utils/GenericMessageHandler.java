package br.com.nortenex.caemarcm.utils;

import android.app.Activity;
import android.os.Message;

import br.com.nortenex.caemarcm.R;
import br.com.nortenex.caemarcm.entities.MyHandler;

public class GenericMessageHandler extends MyHandler {

    private Activity callerActivity;
    private Runnable runIfOk;

    public GenericMessageHandler(boolean weakRef, Activity callerActivity, Runnable runIfOk)
    {
        super(weakRef);
        this.callerActivity = callerActivity;
        this.runIfOk = runIfOk;
    }

    /**
     * Codes 3 and 4 show an error dialog with the message under "BUNDLE_KEY_ERROR_MESSAGE" in the
     * message's Bundle, or the generic error text when it is null.
     */
    @Override
    public void handleMessage(Message msg)
    {
        super.handleMessage(msg);
        if(msg.what == 4
                || msg.what == 3)
        {
            String message = msg.getData().getString("BUNDLE_KEY_ERROR_MESSAGE");
            if(message != null)
                NortenexUtils.showErrorInfoDialog(callerActivity, message);
            else
                NortenexUtils.showErrorInfoDialog(callerActivity, callerActivity.getString(R.string.generic_error_message));
        }

        else if(msg.what == 2)
            NortenexUtils.showServerOfflineInfoDialog(callerActivity);

        else if(msg.what == 6 || msg.what == 5)
            if(runIfOk != null)
                runIfOk.run();
    }
}

/*
 * Turns status messages into UI reactions for one activity. Error codes show a dialog with a
 * server-supplied or generic message, and server-offline shows the offline dialog. Success codes
 * run an optional callback. The keepAlive flag is handed to the MyHandler base.
 */
package br.com.nortenex.caemarcm.utils;

import android.app.Activity;
import android.os.Message;

import br.com.nortenex.caemarcm.R;
import br.com.nortenex.caemarcm.entities.MyHandler;
import br.com.nortenex.caemarcm.models.ResourceManagerStatusTypes;

public class GenericMessageHandler extends MyHandler {

    private Activity callerActivity;
    private Runnable runIfOk;

    public GenericMessageHandler(boolean keepAlive, Activity callerActivity, Runnable runIfOk)
    {
        super(keepAlive);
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
        // The base handler processes every message before the status dispatch below.
        super.handleMessage(msg);
        if(msg.what == ResourceManagerStatusTypes.WHAT_ERROR_GENERIC_ERROR
                || msg.what == ResourceManagerStatusTypes.WHAT_ERROR_RESOURCE_NOT_FOUND)
        {
            String message = msg.getData().getString("BUNDLE_KEY_ERROR_MESSAGE");
            if(message != null)
                NortenexUtils.showErrorInfoDialog(callerActivity, message);
            else
                NortenexUtils.showErrorInfoDialog(callerActivity, callerActivity.getString(R.string.generic_error_message));
        }

        else if(msg.what == ResourceManagerStatusTypes.WHAT_ERROR_SERVER_OFFLINE)
            NortenexUtils.showServerOfflineInfoDialog(callerActivity);

        else if(msg.what == ResourceManagerStatusTypes.WHAT_OPERATION_OK || msg.what == ResourceManagerStatusTypes.WHAT_GETTING_DONE)
            if(runIfOk != null)
                runIfOk.run();
    }
}

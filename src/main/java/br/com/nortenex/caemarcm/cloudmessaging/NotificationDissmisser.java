package br.com.nortenex.caemarcm.cloudmessaging;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationDissmisser extends BroadcastReceiver {

    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";

    /**
     * Esse método lida apenas com a montagem da intent para o receiver que cancelará a notificação.
     *
     * @param notificationId id da notificação, usado também como request code
     * @param c contexto
     * @return a PendingIntent de broadcast para este receiver
     */
    public static PendingIntent getDismissIntent(int notificationId, Context c) {

        Intent broadcastIntent = new Intent(c, NotificationDissmisser.class);
        broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Id da notificação a ser cancelada pelo receiver
        broadcastIntent.putExtra(NOTIFICATION_ID, notificationId);


        // The notification id is also the request code, so every notification gets its own
        // PendingIntent. With a shared code, FLAG_UPDATE_CURRENT would overwrite the id of earlier
        // ones.
        return PendingIntent.getBroadcast(c, notificationId, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    }

    /**
     * Cancela a notificação cujo id veio na intent, através da referência ao NotificationManager do android.
     *
     * @param context contexto
     * @param intent intent com o id da notificação
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without the extra, this cancels id -1.
        notificationManager.cancel(intent.getIntExtra(NOTIFICATION_ID, -1));

    }
}

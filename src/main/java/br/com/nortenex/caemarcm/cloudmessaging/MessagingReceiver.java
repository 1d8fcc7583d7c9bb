package br.com.nortenex.caemarcm.cloudmessaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.content.Loader;

import br.com.nortenex.caemarcm.MainActivity;
import br.com.nortenex.caemarcm.R;
import br.com.nortenex.caemarcm.controllers.MainController;
import br.com.nortenex.caemarcm.entities.MatriculaFirebaseToken;
import br.com.nortenex.caemarcm.entities.MyHandler;
import br.com.nortenex.caemarcm.entities.Vinculo;
import br.com.nortenex.caemarcm.loaders.FirebaseMatriculaIDPosterLoader;
import br.com.nortenex.caemarcm.models.ResourceManagerStatusTypes;
import br.com.nortenex.caemarcm.models.VinculosManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Builds notifications from data-only FCM messages and reports token changes to the server along
 * with every stored matricula.
 */
public class MessagingReceiver extends FirebaseMessagingService implements Loader.OnLoadCompleteListener<Integer> {

    /**
     * Set by onNewToken before sendRegistrationToServer runs, which reads it as the new token.
     */
    private String refreshedToken = "";

    //NOTIFICATION TYPE KEYS
    public static final String NOTIFICATION_TYPE_KEY = "NOTIFICATION_TYPE_KEY";
    public static final String NOTIFICATION_TYPE_BIG_PICTURE = "NOTIFICATION_TYPE_BIG_PICTURE";
    public static final String NOTIFICATION_TYPE_MESSAGE = "NOTIFICATION_TYPE_MESSAGE";

    //Data keys for NOTIFICATION TYPE BIG PICTURE ------------------------
    private static final String BIG_PICTURE_TITLE = "BIG_PICTURE_TITLE";
    private static final String BIG_PICTURE_DESCRIPTION = "BIG_PICTURE_DESCRIPTION";
    private static final String BIG_PICTURE_IMAGE_URL = "BIG_PICTURE_IMAGE_URL";
    public static final String BIG_PICTURE_LINK_TO = "BIG_PICTURE_LINK_TO";
    private static final String BIG_PICTURE_LINK_TO_ALIAS = "BIG_PICTURE_LINK_TO_ALIAS";
    private static final String BIG_PICTURE_DISMISS_ALIAS = "BIG_PICTURE_DISMISS_ALIAS";

    //Data keys for NOTIFICATION TYPE MESSAGE  ---------------------------
    private static final String MESSAGE_TITLE = "MESSAGE_TITLE";
    private static final String MESSAGE_DESCRIPTION = "MESSAGE_DESCRIPTION";
    private static final String MESSAGE_BIG_TEXT = "MESSAGE_BIG_TEXT";
    public static final String MESSAGE_LINK_TO = "MESSAGE_LINK_TO";
    private static final String MESSAGE_LINK_TO_ALIAS = "MESSAGE_LINK_TO_ALIAS";
    private static final String MESSAGE_DISMISS_ALIAS = "MESSAGE_DISMISS_ALIAS";

    //Para as notificações gerais (que levam o usuário a uma página especificada no android), tanto no "BIG_PICTURE_LINK_TO",
    //quanto no "MESSAGE_LINK_TO", pode ser passado o código a seguir, para indicar para qual vínculo navegar.
    //Esse código é usado nos extras para a intent chamadora.
    public static final String TO_VINCULO = "TO_VINCULO";

    //Chaves para o notification ID
    private static final String KEY_NOTIFICATION_ID = "KEY_NOTIFICATION_ID";

    private static final String TAG = "MessagingReceiver";



    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // The same channel id is passed to every builder below, so the channel has to exist before
        // notify on Android O and later.
        String channelId = getString(R.string.default_notification_channel_id);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Creating a channel that already exists keeps its importance, so running this on every
        // message does no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Since Android Oreo notification channel is needed.
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationChannel channel = new NotificationChannel(channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        // Only the data map is read. A message without data, or with a NOTIFICATION_TYPE_KEY other
        // than the two known types, shows nothing.
        if (remoteMessage.getData().size() > 0) {
            //O Id de cada notificação é montado a partir de um int salvo nas SharedPreferences. Antes de publicar
            //a nova notificação, o atributo int é incrementado em seu valor. O método getNewNotificationID já o faz
            //e retorna o novo valor do atributo.
            //Esse número é usado para identificar e cancelar a notificação.

            if(NOTIFICATION_TYPE_BIG_PICTURE.equals(remoteMessage.getData().get(NOTIFICATION_TYPE_KEY))){
                // The id is taken before the actions are built because the dismiss action and
                // notify() must use the same number.
                int notification_id = getNewNotificationID();
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_caema_brasao_notification_icon)
                        .setContentTitle(remoteMessage.getData().get(BIG_PICTURE_TITLE))
                        .setContentText(remoteMessage.getData().get(BIG_PICTURE_DESCRIPTION))
                        .setAutoCancel(true)
                        .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                        .setSound(soundUri);

                // A missing or unreachable URL gives null, and the notification then falls back to
                // the plain title and text.
                Bitmap bmp = getBitmapfromUrl(remoteMessage.getData().get(BIG_PICTURE_IMAGE_URL));
                if (bmp != null) {
                    NotificationCompat.BigPictureStyle bigPicture = new NotificationCompat.BigPictureStyle()
                            .bigPicture(bmp)
                            .setBigContentTitle(remoteMessage.getData().get(BIG_PICTURE_TITLE))
                            .setSummaryText(remoteMessage.getData().get(BIG_PICTURE_DESCRIPTION));
                    builder.setStyle(bigPicture);
                }

                // With no link, the notification gets no content intent, and tapping it only
                // auto-cancels it.
                if (remoteMessage.getData().get(BIG_PICTURE_LINK_TO) != null && !remoteMessage.getData().get(BIG_PICTURE_LINK_TO).equals("")) {
                    Intent intent;

                    // A "NORTENEX_" code opens a screen in MainActivity, and the code goes along as
                    // an extra. Any other value is opened as a URI by whichever app handles it.
                    if(LinkToViewsCodes.isLinkToView(remoteMessage.getData().get(BIG_PICTURE_LINK_TO))){
                        intent = new Intent(this.getApplicationContext(), MainActivity.class);
                        intent.putExtra(NOTIFICATION_TYPE_KEY, remoteMessage.getData().get(NOTIFICATION_TYPE_KEY));
                        intent.putExtra(BIG_PICTURE_LINK_TO, remoteMessage.getData().get(BIG_PICTURE_LINK_TO));
                        // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity instead
                        // of stacking a new one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        //A informação sobre o objeto TO_VINCULO só deve ser passada caso ele exista na remote message.
                        if(remoteMessage.getData().get(TO_VINCULO) != null && !"".equals(remoteMessage.getData().get(TO_VINCULO))){
                            intent.putExtra(TO_VINCULO, remoteMessage.getData().get(TO_VINCULO));
                        }
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        intent.setData(Uri.parse(remoteMessage.getData().get(BIG_PICTURE_LINK_TO)));
                    }
                    // The notification's own id as request code keeps each notification's
                    // PendingIntent, and its extras, apart from the others'.
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, notification_id /* Request code */, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(pendingIntent);

                    if (remoteMessage.getData().get(BIG_PICTURE_LINK_TO_ALIAS) != null && !remoteMessage.getData().get(BIG_PICTURE_LINK_TO_ALIAS).equals("")) {
                        // The link action button fires the same PendingIntent as tapping the
                        // notification.
                        builder.addAction(0, remoteMessage.getData().get(BIG_PICTURE_LINK_TO_ALIAS), pendingIntent);
                    }
                }

                // The dismiss button is added even when no link is given.
                if (remoteMessage.getData().get(BIG_PICTURE_DISMISS_ALIAS) != null && !remoteMessage.getData().get(BIG_PICTURE_DISMISS_ALIAS).equals("")) {
                    builder.addAction(0, remoteMessage.getData().get(BIG_PICTURE_DISMISS_ALIAS),
                            NotificationDissmisser.getDismissIntent(notification_id, getApplicationContext()));
                }

                // Priority matters only below Android O; from O on, the channel importance
                // applies.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                }
                notificationManager.notify(notification_id, builder.build());
            } else if(NOTIFICATION_TYPE_MESSAGE.equals(remoteMessage.getData().get(NOTIFICATION_TYPE_KEY))){
                int notification_id = getNewNotificationID();

                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_caema_brasao_notification_icon)
                        .setContentTitle(remoteMessage.getData().get(MESSAGE_TITLE))
                        .setContentText(remoteMessage.getData().get(MESSAGE_DESCRIPTION))
                        .setAutoCancel(true)
                        .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                        .setSound(soundUri);

                NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle()
                        .bigText(remoteMessage.getData().get(MESSAGE_BIG_TEXT))
                        .setBigContentTitle(remoteMessage.getData().get(MESSAGE_TITLE));
                builder.setStyle(bigText);

                // As in the big-picture branch, a missing or empty link adds no content intent.
                if (remoteMessage.getData().get(MESSAGE_LINK_TO) != null && !remoteMessage.getData().get(MESSAGE_LINK_TO).equals("")) {
                    Intent intent;

                    if(LinkToViewsCodes.isLinkToView(remoteMessage.getData().get(MESSAGE_LINK_TO))){
                        intent = new Intent(this.getApplicationContext(), MainActivity.class);
                        intent.putExtra(NOTIFICATION_TYPE_KEY, remoteMessage.getData().get(NOTIFICATION_TYPE_KEY));
                        intent.putExtra(MESSAGE_LINK_TO, remoteMessage.getData().get(MESSAGE_LINK_TO));
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        //A informação sobre o objeto TO_VINCULO só deve ser passada caso ele exista na remote message.
                        if(remoteMessage.getData().get(TO_VINCULO) != null && !"".equals(remoteMessage.getData().get(TO_VINCULO))){
                            intent.putExtra(TO_VINCULO, remoteMessage.getData().get(TO_VINCULO));
                        }
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        intent.setData(Uri.parse(remoteMessage.getData().get(MESSAGE_LINK_TO)));
                    }

                    PendingIntent pendingIntent = PendingIntent.getActivity(this, notification_id /* Request code */, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(pendingIntent);

                    if (remoteMessage.getData().get(MESSAGE_LINK_TO_ALIAS) != null && !remoteMessage.getData().get(MESSAGE_LINK_TO_ALIAS).equals("")) {
                        builder.addAction(0, remoteMessage.getData().get(MESSAGE_LINK_TO_ALIAS), pendingIntent);
                    }
                }

                if (remoteMessage.getData().get(MESSAGE_DISMISS_ALIAS) != null && !remoteMessage.getData().get(MESSAGE_DISMISS_ALIAS).equals("")) {
                    builder.addAction(0, remoteMessage.getData().get(MESSAGE_DISMISS_ALIAS),
                            NotificationDissmisser.getDismissIntent(notification_id, getApplicationContext()));
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                }
                notificationManager.notify(notification_id, builder.build());
            }
        }
    }


    /**
     * Esse método é o responsável por fazer com que o token seja enviado para o aplicativo server-side, de tal forma
     * que ele passe a reconhecer o novo token como um token válido para envio de mensagens ao celular.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // The token is kept in a field because sendRegistrationToServer takes no argument.
        this.refreshedToken = token;

        if(this.refreshedToken != null)
            Log.d(TAG, "Refreshed token received");
        else
            Log.d(TAG, "Refreshed token: null");

        // Sent even when the token is null.
        sendRegistrationToServer();
    }


    /**
     * Envia o novo token para o server-side.
     *
     * O novo valor do token é sempre salvo no SharedPreferences como "NEW_FIREBASE_ID", e o valor anterior
     * passa a ser o antigo.
     */
    private void sendRegistrationToServer() {
        // Primeiro, salvar nas SharedPreferences do app o token atual.
        //Abre a referência para o documento preference com o token. Cria editor para o repositório das preferences.
        SharedPreferences sharedPref= getApplicationContext().getSharedPreferences(getString(R.string.misc_preferences_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // Both keys live in the misc preferences file and are read before anything is overwritten.
        String oldToken = sharedPref.getString(getString(R.string.old_firebase_id), null);
        String newToken = sharedPref.getString(getString(R.string.new_firebase_id), null);

        // First run: old stays null and the new token is stored as is.
        if(newToken == null && oldToken == null){
            editor.putString(getString(R.string.old_firebase_id), null);
            oldToken = null;
            newToken = this.refreshedToken;
            editor.putString(getString(R.string.new_firebase_id), newToken);
        } else {
            // The previously stored new token becomes the old one, e.g. stored new A, refreshed B
            // → old A, new B.
            oldToken = newToken;
            newToken = this.refreshedToken;
            editor.putString(getString(R.string.old_firebase_id), oldToken);
            editor.putString(getString(R.string.new_firebase_id), newToken);
        }

        //commita as mudanças.
        editor.apply();

        Log.d(TAG, "Sending tokens to server.");
        // The tokens were already queued for saving, so a failed upload does not roll back the
        // preferences.
        updateToken(oldToken, newToken);

    }


    /**
     * Sends both tokens with the matricula of every vinculo in every group. Repeated matriculas
     * are not removed.
     */
    public void updateToken(String oldFirebaseID, String newFirebaseID){
        HashMap<String, ArrayList<Vinculo>> vinculosTemp = VinculosManager.getInstance(getApplicationContext()).getVinculos();
        ArrayList<Integer> matriculas = new ArrayList<>();
        Iterator<String> keys1 = vinculosTemp.keySet().iterator();
        while(keys1.hasNext()){
            String key = keys1.next();
            ArrayList<Vinculo> vinculosArr = vinculosTemp.get(key);
            for(Vinculo vinculo: vinculosArr){
                matriculas.add(vinculo.getMatricula());
            }
        }

        MatriculaFirebaseToken mFT = new MatriculaFirebaseToken(oldFirebaseID, newFirebaseID, matriculas, null, null);

        FirebaseMatriculaIDPosterLoader loader = new FirebaseMatriculaIDPosterLoader(getApplicationContext(), mFT);

        // The listener id comes from resources and has to be registered before forceLoad starts
        // the load.
        loader.registerListener(getApplicationContext().getResources().getInteger(R.integer.FIREBASE_TOKEN_CHANGE_LOADER_ID), this);

        loader.forceLoad();
    }




    /**
     * The result of the token upload is ignored.
     */
    @Override
    public void onLoadComplete(Loader<Integer> loader, Integer integer) {

    }

    /**
     * Blocks until the image is downloaded and decoded. Any exception, including a null or
     * malformed URL, returns null.
     */
    public Bitmap getBitmapfromUrl(String imageUrl) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(imageUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            Bitmap myBitmap = BitmapFactory.decodeStream(connection.getInputStream());
            return myBitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closes the response stream and releases the connection on both paths.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Toda vez que esse método é chamado é atribuído um novo ID à notificação que será exibida. Esse método
     * usa um SharedPreference para determinar o Id de cada notificação.
     * Assim, se um novo id for necessário, o atributo inteiro do repositório de preferências respectivo
     * é incrementado em 1.
     *
     * @return O id da próxima notificação a ser manipulada.
     */
    public int getNewNotificationID(){
        // The counter lives in its own preferences file, apart from the token keys.
        SharedPreferences sharedPref= getApplicationContext().getSharedPreferences(getString(R.string.notifications_preferences_file_key), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        // -1 means no id has been stored yet, so the first call returns 0, then 1, 2, and so on.
        int lastNotificationID = sharedPref.getInt(KEY_NOTIFICATION_ID, -1);
        if(lastNotificationID != -1){
            lastNotificationID++;
        }else{
            lastNotificationID = 0;
        }
        editor.putInt(KEY_NOTIFICATION_ID, lastNotificationID);
        // apply() updates the in-memory value at once, so a call right after this one already sees
        // the new id.
        editor.apply();
        return lastNotificationID;
    }

    /**
     * For each vinculo in the received map, subscribes its imovel to topics through
     * MainController.
     */
    class HandlerForPopulatedVinculos extends MyHandler {


        public HandlerForPopulatedVinculos(boolean keepAlive) {
            super(keepAlive);
        }


        @Override
        public void handleMessage(Message msg) {

            Bundle b = msg.getData();

            // Messages with other what values are ignored.
            if(msg.what == ResourceManagerStatusTypes.WHAT_GETTING_DONE || msg.what == ResourceManagerStatusTypes.WHAT_OPERATION_OK) {

                // The cast assumes the bundle holds a HashMap<String, ArrayList<Vinculo>> under
                // this key.
                HashMap<String, ArrayList<Vinculo>> vinculosTemp = (HashMap<String, ArrayList<Vinculo>>) b.getSerializable("BUNDLE_VINCULOS_POPULATED");

                Iterator<String> keys = vinculosTemp.keySet().iterator();

                while (keys.hasNext()) {
                    String key = keys.next();
                    ArrayList<Vinculo> vinculos = vinculosTemp.get(key);

                    for (Vinculo vinculo : vinculos) {
                        MainController.subscribeImovelToRelevantTopics( vinculo.getImovel());
                    }
                }
            }

        }
    }

}

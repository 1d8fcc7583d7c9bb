/*
 * Tests of the app's push-message service, which is created with Robolectric.setupService and
 * given the same RemoteMessage the messaging library would build. receive turns alternating keys
 * and values into a data bundle and passes it to onMessageReceived. It checks that exactly one
 * notification was posted, then returns the id the app saved in its notifications preferences. tap
 * sends a notification's content PendingIntent and returns the activity intent Robolectric
 * recorded, which tests can pass on to MainActivity.onNewIntent. The tests cover message and
 * big-picture layouts, tap routing to a screen and property, the dismiss action, and token
 * rotation checked on AppRun.server.
 */
package br.com.nortenex.caemarcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.concurrent.Callable;

import br.com.nortenex.caemarcm.cloudmessaging.MessagingReceiver;
import br.com.nortenex.caemarcm.controllers.MainController;

/** The push jobs: the service gets what Firebase's library would hand it, the rest is the app's. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MessagingReceiver receiver;
    /**
     * The shadow of the app's NotificationManager, whose size and getNotification calls are used
     * to count and read what the service posted.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        AppRun.coldStart();
        receiver = Robolectric.setupService(MessagingReceiver.class);
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        AppRun.stopServer();
    }

    /** Hands the service a data message as Firebase's library does, and gives the id it got. */
    private int receive(String... keysAndValues) {
        Bundle data = new Bundle();
        // Arguments alternate key then value. An odd count would throw on the last key, because
        // its value index is out of range.
        for (int i = 0; i < keysAndValues.length; i += 2)
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        int before = notifications.size();
        receiver.onMessageReceived(new RemoteMessage(data));
        // Every call must post exactly one notification, so messages expected to post nothing are
        // handed to the service directly instead.
        assertEquals(before + 1, notifications.size());
        // The id stored under KEY_NOTIFICATION_ID after the post is taken as that notification's
        // id. -1 comes back if none was stored.
        return app.getSharedPreferences(app.getString(R.string.notifications_preferences_file_key), Context.MODE_PRIVATE)
                .getInt("KEY_NOTIFICATION_ID", -1);
    }

    /** Taps the notification as the system does: its intent is started and reaches the activity. */
    private Intent tap(int id) throws Exception {
        notifications.getNotification(id).contentIntent.send();
        // Robolectric records the activity started by the PendingIntent on the application's
        // shadow, not on an activity.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void showsMessageAndBigPictureNotifications() throws Exception {
        int message = receive("NOTIFICATION_TYPE_KEY", "NOTIFICATION_TYPE_MESSAGE", "MESSAGE_TITLE", "Aviso",
                "MESSAGE_DESCRIPTION", "Falta de agua", "MESSAGE_BIG_TEXT", "Falta de agua no bairro ate as 18h",
                "MESSAGE_LINK_TO", "https://example.com/aviso", "MESSAGE_LINK_TO_ALIAS", "Ver", "MESSAGE_DISMISS_ALIAS", "Fechar");
        Notification n = notifications.getNotification(message);
        // After a cold start the first notification gets id 0, and the picture notification that
        // follows gets 1.
        assertEquals(0, message);
        assertEquals(app.getString(R.string.default_notification_channel_id), n.getChannelId());
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(n.getChannelId()));
        assertEquals("Aviso", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Falta de agua", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Falta de agua no bairro ate as 18h", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("Ver", n.actions[0].title);
        assertEquals("Fechar", n.actions[1].title);
        // A link that is not NORTENEX_* opens as a URI.
        Intent view = tap(message);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/aviso"), view.getData());

        int picture = receive("NOTIFICATION_TYPE_KEY", "NOTIFICATION_TYPE_BIG_PICTURE", "BIG_PICTURE_TITLE", "Economize",
                "BIG_PICTURE_DESCRIPTION", "Feche a torneira", "BIG_PICTURE_IMAGE_URL", "http://localhost:8089/api/feeds/1/imagem",
                "BIG_PICTURE_LINK_TO", "NORTENEX_VIEW_FATURAS", "BIG_PICTURE_LINK_TO_ALIAS", "Faturas");
        n = notifications.getNotification(picture);
        assertEquals(1, picture);
        assertEquals("Economize", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Feche a torneira", n.extras.getString(Notification.EXTRA_TEXT));
        // The picture is downloaded from AppRun's local server and must decode to a bitmap 320
        // pixels wide. With a link alias and no dismiss alias, it carries a single action.
        assertEquals(320, n.extras.<android.graphics.Bitmap>getParcelable(Notification.EXTRA_PICTURE).getWidth());
        assertEquals(1, n.actions.length);

        // A failed download falls back to a plain notification.
        n = notifications.getNotification(receive("NOTIFICATION_TYPE_KEY", "NOTIFICATION_TYPE_BIG_PICTURE",
                "BIG_PICTURE_TITLE", "Sem imagem", "BIG_PICTURE_IMAGE_URL", "http://localhost:8089/api/feeds/99/imagem"));
        // Image 99 cannot be downloaded, so the notification keeps its title but has no picture
        // and, without aliases, no actions.
        assertEquals("Sem imagem", n.extras.getString(Notification.EXTRA_TITLE));
        assertNull(n.extras.get(Notification.EXTRA_PICTURE));
        assertNull(n.actions);

        // An unknown type or no data posts nothing.
        Bundle unknown = new Bundle();
        unknown.putString("NOTIFICATION_TYPE_KEY", "NOTIFICATION_TYPE_VIDEO");
        receiver.onMessageReceived(new RemoteMessage(unknown));
        receiver.onMessageReceived(new RemoteMessage(new Bundle()));
        // The unknown type and the empty bundle add nothing, so the three earlier notifications
        // remain the only ones.
        assertEquals(3, notifications.size());
    }

    @Test
    public void tapOpensTheNamedScreenOnTheNamedProperty() throws Exception {
        MainActivity main = AppRun.launch();
        AppRun.link(main, "04512378979", "1020304");
        AppRun.link(main, "04512378979", "1020305");
        final int active = MainController.getInstance().getVinculoAtivo().getMatricula();
        // Which of the two linked matriculas is active is read from MainController, and other is
        // whichever one remains.
        final int other = active == 1020304 ? 1020305 : 1020304;

        // Both lie in the tray before the older one is tapped: each opens its own screen and property.
        int faturas = receive("NOTIFICATION_TYPE_KEY", "NOTIFICATION_TYPE_MESSAGE", "MESSAGE_TITLE", "Fatura",
                "MESSAGE_LINK_TO", "NORTENEX_VIEW_FATURAS", "TO_VINCULO", String.valueOf(other));
        int negociar = receive("NOTIFICATION_TYPE_KEY", "NOTIFICATION_TYPE_BIG_PICTURE", "BIG_PICTURE_TITLE", "Debito",
                "BIG_PICTURE_LINK_TO", "NORTENEX_VIEW_ONDE_NEGOCIAR", "TO_VINCULO", String.valueOf(active));
        // Both notifications are posted before either is tapped, so each tap must still carry its
        // own screen and matricula rather than the last one posted.
        main.onNewIntent(tap(faturas));
        AppRun.waitFor(titleIs(main, "Caema➩2ª Via"), 20000);
        assertEquals(other, MainController.getInstance().getVinculoAtivo().getMatricula());

        main.onNewIntent(tap(negociar));
        AppRun.waitFor(titleIs(main, "Caema➩Onde Negociar"), 20000);
        assertEquals(active, MainController.getInstance().getVinculoAtivo().getMatricula());
    }

    private static Callable<Boolean> titleIs(final MainActivity main, final String title) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // String.valueOf turns a null title into "null", so the poll keeps returning false
                // instead of throwing.
                return title.equals(String.valueOf(main.getTitle()));
            }
        };
    }

    @Test
    public void dismissActionCancelsItsNotification() throws Exception {
        int first = receive("NOTIFICATION_TYPE_KEY", "NOTIFICATION_TYPE_MESSAGE", "MESSAGE_TITLE", "Um", "MESSAGE_DISMISS_ALIAS", "Fechar");
        int second = receive("NOTIFICATION_TYPE_KEY", "NOTIFICATION_TYPE_MESSAGE", "MESSAGE_TITLE", "Dois", "MESSAGE_DISMISS_ALIAS", "Fechar");
        // With no link alias the dismiss action is at index 0. It must cancel only its own
        // notification, leaving the second one posted.
        notifications.getNotification(first).actions[0].actionIntent.send();
        AppRun.step();
        assertNull(notifications.getNotification(first));
        assertNotNull(notifications.getNotification(second));
    }

    @Test
    public void newTokenRotatesAndIsPostedWithTheLinkedMatriculas() throws Exception {
        MainActivity main = AppRun.launch();
        AppRun.link(main, "04512378979", "1020304");
        AppRun.link(main, "04512378979", "1020305");
        SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.misc_preferences_file_key), Context.MODE_PRIVATE);

        receiver.onNewToken("token-a");
        // The server must hold the first token before the second arrives. Otherwise both postings
        // would be in flight and the old and new values would be checked against a race.
        AppRun.waitFor(serverHolds("token-a"), 20000);
        receiver.onNewToken("token-b");
        // On rotation the previous token moves to the old-id preference and the new one to the
        // new-id preference.
        assertEquals("token-a", prefs.getString(app.getString(R.string.old_firebase_id), null));
        assertEquals("token-b", prefs.getString(app.getString(R.string.new_firebase_id), null));
        AppRun.waitFor(serverHolds("token-b"), 20000);
        // The new token is posted with both linked matriculas, in the order they were linked.
        assertEquals(Arrays.asList(1020304, 1020305), AppRun.server.getTokens().get("token-b"));
    }

    private static Callable<Boolean> serverHolds(final String token) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // AppRun.waitFor polls this until the local server has received the token as a
                // key.
                return AppRun.server.getTokens().containsKey(token);
            }
        };
    }
}

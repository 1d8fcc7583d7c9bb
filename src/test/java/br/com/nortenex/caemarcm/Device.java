package br.com.nortenex.caemarcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IInterface;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.MarkerOptions;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * What the device and its other apps give the app, supplied as the host would: a camera, a gallery
 * and Google's account picker that answer the app's requests, the geocoder's address and the map
 * that Google Play services renders.
 */
public final class Device {
    private Device() {
    }

    /** Installs the camera, gallery and account-picker activities that the app's intents resolve to. */
    public static void installApps() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        IntentFilter pick = new IntentFilter(Intent.ACTION_PICK);
        pick.addDataScheme("content");
        install(pm, new ComponentName("com.example.camera", "com.example.camera.Capture"), new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        install(pm, new ComponentName("com.example.gallery", "com.example.gallery.Pick"), pick);
        install(pm, new ComponentName("com.google.android.gms", "com.google.android.gms.common.account.AccountPickerActivity"),
                new IntentFilter("com.google.android.gms.common.account.CHOOSE_ACCOUNT"));
    }

    private static void install(ShadowPackageManager pm, ComponentName c, IntentFilter filter) {
        pm.addActivityIfNotPresent(c).exported = true;
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(c, filter);
    }

    /** Answers the app's pending request for a result, checking its request code. */
    public static Intent answer(Activity activity, int requestCode, int resultCode, Intent data) {
        ShadowActivity.IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, r.requestCode);
        shadowOf(activity).receiveResult(r.intent, resultCode, data);
        AppRun.step();
        return r.intent;
    }

    /** Taps a label of the app's list chooser dialog ("Tirar Foto...", "Galeria..."). */
    public static void choose(String label) {
        ListView list = AppRun.dialog().findViewById(R.id.custom_dialog_list_view);
        for (int i = 0; i < list.getCount(); i++)
            if (label.equals(list.getItemAtPosition(i)))
                list.performItemClick(null, i, i);
        AppRun.step();
    }

    /** The camera app: writes a photo where EXTRA_OUTPUT points and reports RESULT_OK. */
    public static void takePhoto(Activity activity) throws Exception {
        Uri output = shadowOf(activity).peekNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file behind the "fotos" root of res/xml/file_paths.xml, which the provider hands out.
        Files.write(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "sol_servico/" + output.getLastPathSegment()).toPath(), jpeg());
        answer(activity, 2, Activity.RESULT_OK, null);
    }

    /** The gallery app: returns a picked image's content address, whose bytes it serves. */
    public static void pickFromGallery(Activity activity) throws Exception {
        Uri picked = Uri.parse("content://media/external/images/media/42");
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg()));
        answer(activity, 4, Activity.RESULT_OK, new Intent().setData(picked));
    }

    private static byte[] jpeg() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", b);
        return b.toByteArray();
    }

    /**
     * The geocoder of the device, which answers any fix with the address set here; without a
     * backend service (noService) it answers null, as Android's does.
     */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        public static Address address;
        public static boolean noService;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            if (noService)
                return null;
            return address == null ? Collections.<Address>emptyList() : Collections.singletonList(address);
        }
    }

    /**
     * The map that Google Play services renders for a MapView: it becomes ready, reports itself
     * loaded and keeps the markers it is given. Installed where the Maps library keeps the
     * Play services creator it loaded, so the library's own code runs on it.
     */
    public static final class PlayServicesMap implements InvocationHandler {
        public static final List<MarkerOptions> markers = new ArrayList<>();

        public static void install(boolean on) throws Exception {
            markers.clear();
            for (Field f : Class.forName("com.google.android.gms.maps.internal.zzbz").getDeclaredFields())
                if (IInterface.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    f.set(null, on ? proxy(f.getType()) : null);
                }
        }

        private static Object proxy(Class<?> type) {
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new PlayServicesMap());
        }

        @Override
        public Object invoke(Object self, Method m, Object[] args) throws Exception {
            Class<?> r = m.getReturnType();
            if (m.getName().equals("equals")) return self == args[0];
            if (m.getName().equals("getView")) return ObjectWrapper.wrap(new View(RuntimeEnvironment.getApplication()));
            if (m.getName().equals("addMarker")) markers.add((MarkerOptions) args[0]);
            if (m.getName().equals("getMapAsync") || m.getName().equals("setOnMapLoadedCallback")) {
                final Object callback = args[0];
                final Method call = m.getParameterTypes()[0].getDeclaredMethods()[0];
                final Object[] with = call.getParameterCount() == 0 ? new Object[0] : new Object[]{proxy(call.getParameterTypes()[0])};
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        call.invoke(callback, with);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
                return null;
            }
            if (IInterface.class.isAssignableFrom(r)) return proxy(r);
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            if (r == float.class) return 0f;
            if (r == String.class) return "map";
            return null;
        }
    }
}

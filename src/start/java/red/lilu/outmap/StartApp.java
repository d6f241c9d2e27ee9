package red.lilu.outmap;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.StandIn;

/**
 * Starts the app in its host, Robolectric, with the stand-ins of stubs/ running: ServiceBackground
 * bound and started as Android does, MainActivity from the launcher, the first-start screens
 * answered as a user would (privacy policy OK, location granted), one GPS fix, and a screenshot
 * of the map screen saved as a PNG whose path it prints. Not a test: run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {
    private static void run(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static Bitmap draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void start() throws Exception {
        File website = new File("target/website");
        StandIn standIn = StandIn.start(website);
        FileUtils.writeStringToFile(new File(website, "update.json"),
                "{\"versionCode\":1,\"apk\":\"https://app.example/outmap.apk\",\"api\":\"" + standIn.apiUrl() + "\"}", "UTF-8");
        Context app = AppHost.app();
        // The service's binder is handed to bindService; the service itself is created when the map starts it.
        ServiceController<ServiceBackground> service = Robolectric.buildService(ServiceBackground.class);
        shadowOf(AppHost.app()).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceBackground.class), service.get().onBind(null));
        ActivityController<MainActivity> controller = AppHost.launch();
        MainActivity main = controller.get();

        // Privacy policy: OK
        Intent policyIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity policy = Robolectric.buildActivity(ActivityPrivacyPolicy.class, policyIntent).setup().get();
        policy.findViewById(R.id.button_ok).performClick();
        shadowOf(main).receiveResult(policyIntent, shadowOf(policy).getResultCode(), shadowOf(policy).getResultIntent());
        run(200);
        // Location sheet: its button asks for the permission, which the user grants
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("info");
        sheet.getDialog().findViewById(R.id.button_ok).performClick();
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        if (shadowOf(AppHost.app()).getNextStartedService() != null) {
            service.create().startCommand(0, 1);
        }
        run(500);
        // One fix from the GPS
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(116.391667);
        location.setLatitude(39.905556);
        location.setAltitude(52);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        main.findViewById(R.id.fab_my_location).performClick();
        run(1000);

        // osmdroid puts a downloaded tile in its file cache only and asks for a new drawing, which
        // loads it from there: the map is drawn again until the online layer has all its tiles
        TilesOverlay online = (TilesOverlay) ((MapView) main.findViewById(R.id.mapView)).getOverlays().get(0);
        Bitmap bitmap = draw(main);
        for (int i = 0; i < 10 && online.getTileStates().getNotFound() > 0; i++) {
            run(1000);
            bitmap = draw(main);
        }
        File png = new File("target/screenshot-map.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot of the map screen: " + png);
        standIn.close();
    }
}

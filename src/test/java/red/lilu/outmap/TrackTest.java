package red.lilu.outmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static red.lilu.outmap.TeamTest.fix;
import static red.lilu.outmap.TeamTest.get;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import io.realm.Realm;
import stubs.StandIn;

/**
 * Track recording, planned tracks and the background service, through
 * MainActivity, ActivityTrackForm and ServiceBackground. The stand-in answers the service's update check.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackTest {
    private StandIn standIn;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private MapView mapView;
    /**
     * Made once per test instance, before setUp runs; each track() call runs a new query, so it
     * sees whatever the map or service has written by then.
     */
    private final Realm realm = Realm.getDefaultInstance();

    @Before
    public void setUp() throws Exception {
        // Files.createTempDirectory gives a new empty folder each time, so no test sees files
        // served to an earlier one.
        standIn = StandIn.start(Files.createTempDirectory("web").toFile());
        controller = AppHost.startMap();
        main = controller.get();
        mapView = get(main, "mapView");
    }

    @After
    public void tearDown() throws Exception {
        standIn.close();
    }

    private static SharedPreferences preferences() {
        // Same preference file the map writes; mode 0 is MODE_PRIVATE.
        return AppHost.app().getSharedPreferences(MainActivity.P, 0);
    }

    private DbTrack track(String uuid) {
        // findFirst gives null when no track has this uuid, which the tests use to check that a
        // track was deleted.
        return realm.where(DbTrack.class).equalTo("uuid", uuid).findFirst();
    }

    // Switches recording on; the new track's uuid
    private String recordOn() {
        main.findViewById(R.id.switch_track).performClick();
        // The empty default stands for "not written", so the assert below fails if the click did
        // not start a recording.
        String uuid = preferences().getString(MainActivity.P_TRACK_UUID, "");
        assertFalse(uuid.isEmpty());
        return uuid;
    }

    // The next fix, 3 s later (the service asks for 3000 ms and 6 m)
    private static void nextFix(double lon, double lat) {
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        fix(lon, lat);
    }

    @Test
    public void recordTrack() throws Exception {
        // One fix, then off: deleted with a toast
        String first = recordOn();
        // A recorded track exists in Realm, with its name prefix, as soon as the switch is on,
        // before any fix.
        assertTrue(track(first).getName().startsWith("记录-"));
        // The first fix needs no wait, since no earlier fix exists for the interval to count from.
        fix(10.0, 50.0);
        assertEquals(1, track(first).getPoints().size());
        Polyline red = get(main, "recordTrackPolyline");
        assertEquals(1, red.getPoints().size());
        assertTrue(mapView.getOverlays().contains(red));
        // Switching off after a single point counts as nothing recorded: the track row, its red
        // line and the preference key all go. With two points (below) the track is kept.
        main.findViewById(R.id.switch_track).performClick();
        assertEquals("这个轨迹没有记录任何位置!", ShadowToast.getTextOfLatestToast());
        assertNull(track(first));
        assertFalse(mapView.getOverlays().contains(red));
        assertFalse(preferences().contains(MainActivity.P_TRACK_UUID));

        // Two fixes: the red line grows, then it stays as a saved track
        String second = recordOn();
        // 0.001 degree of longitude at latitude 50 is about 111.3 km × 0.643 ≈ 72 m, well over the
        // 6 m minimum, so both fixes are recorded.
        nextFix(10.002, 50.0);
        nextFix(10.003, 50.0);
        assertEquals(2, track(second).getPoints().size());
        // Read again so the checks below are on this recording's line, not the one removed above.
        red = get(main, "recordTrackPolyline");
        assertEquals(2, red.getPoints().size());
        assertEquals(10.003, red.getPoints().get(1).getLongitude(), 0);
        main.findViewById(R.id.switch_track).performClick();
        // After switching off, the kept track is drawn from trackPolylineMap, keyed by its uuid,
        // in place of the red recording line.
        HashMap<String, Polyline> saved = get(main, "trackPolylineMap");
        assertTrue(mapView.getOverlays().contains(saved.get(second)));
        assertEquals(2, saved.get(second).getPoints().size());
        assertFalse(mapView.getOverlays().contains(red));
        assertEquals(2, track(second).getPoints().size());
    }

    private void addAt(double lat, double lon) {
        // The add button is expected to take the map centre, so setting the centre chooses each
        // point.
        mapView.getController().setCenter(new GeoPoint(lat, lon));
        main.findViewById(R.id.button_track_edit_add).performClick();
    }

    @Test
    public void plannedTrack() throws Exception {
        mapView.getController().setZoom(16.0);
        main.findViewById(R.id.fab_track).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_track_edit).getVisibility());
        addAt(50.0, 10.0);
        addAt(50.1, 10.0);
        addAt(50.2, 10.0);
        // Three points added and one deleted leave two; the check on index 1 being 50.1 below
        // shows the delete removed the last point, 50.2.
        main.findViewById(R.id.button_track_edit_del).performClick();
        Polyline edit = get(main, "editTrackPolyline");
        assertEquals(2, edit.getPoints().size());
        main.findViewById(R.id.button_track_edit_ok).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.layout_track_edit).getVisibility());
        assertFalse(mapView.getOverlays().contains(edit));

        // Saved with its 2 points; the form asks for a name
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        String uuid = started.intent.getStringExtra("uuid");
        assertEquals(50.1, track(uuid).getPoints().get(1).getLat(), 1e-4);
        Activity form = Robolectric.buildActivity(ActivityTrackForm.class, started.intent).setup().get();
        EditText name = form.findViewById(R.id.text_name);
        assertTrue(name.getText().toString().startsWith("规划-"));
        // An empty name is refused with an error on the field, and the form stays open.
        name.setText("");
        form.findViewById(R.id.button_ok).performClick();
        assertEquals("必须填写", String.valueOf(name.getError()));
        assertFalse(form.isFinishing());
        name.setText("河边");
        form.findViewById(R.id.button_ok).performClick();
        assertTrue(form.isFinishing());
        // Robolectric does not pass a finished activity's result back, so the form's code and data
        // are given to the map here.
        shadowOf(main).receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertEquals("河边", track(uuid).getName());

        // The label shows the saved name; the window shows the length (0.1 degree of latitude, 11.1 km)
        HashMap<String, Marker> markers = get(main, "trackMarkerMap");
        Marker marker = markers.get(uuid);
        assertTrue(mapView.getOverlays().contains(marker));
        // A marker built with the same colours, font size and text gives the expected icon;
        // comparing bitmaps with sameAs proves the label was redrawn with the saved name.
        Marker label = new Marker(mapView);
        label.setTextLabelBackgroundColor(marker.getTextLabelBackgroundColor());
        label.setTextLabelForegroundColor(marker.getTextLabelForegroundColor());
        label.setTextLabelFontSize(marker.getTextLabelFontSize());
        label.setTextIcon("河边");
        Bitmap shown = ((BitmapDrawable) marker.getIcon()).getBitmap();
        assertTrue(shown.sameAs(((BitmapDrawable) label.getIcon()).getBitmap()));
        marker.showInfoWindow();
        TextView distance = marker.getInfoWindow().getView().findViewById(R.id.text_distance);
        assertEquals("长度：11.1公里", distance.getText().toString());
    }

    @Test
    public void serviceKeepsRecordingAndStops() throws Exception {
        // The service instance the map is connected to, so its notification and last location can
        // be read.
        ServiceBackground service = get(main, "service");
        fix(10.0, 50.0);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The expected text uses the time of the service's last location in the default time zone,
        // formatted the same way.
        String time = new SimpleDateFormat("HH:mm:ss").format(new Date(service.getLocation().getTime()));
        assertEquals("定位更新时间: " + time, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Recording, the service restarts: the new one goes on adding to the track
        String uuid = recordOn();
        nextFix(10.001, 50.0);
        // The old instance is destroyed and a new one created; the second fix must still land in
        // the same track, so the new instance has to pick up the recording already running.
        service.onDestroy();
        Robolectric.buildService(ServiceBackground.class).create();
        nextFix(10.002, 50.0);
        assertEquals(2, track(uuid).getPoints().size());
        // Index 1 holds the fix received after the restart, 10.002.
        assertEquals(10.002, track(uuid).getPoints().get(1).getLon(), 0);

        // The map closes while recording: the service stays
        controller.pause().stop().destroy();
        // Null means no stopService was recorded while a recording was still on.
        assertNull(shadowOf(AppHost.app()).getNextStoppedService());
        // Recording switched off, the map closes: the service stops
        controller = AppHost.launch();
        // The new map screen switches recording off before it is closed.
        controller.get().findViewById(R.id.switch_track).performClick();
        controller.pause().stop().destroy();
        Intent stopped = shadowOf(AppHost.app()).getNextStoppedService();
        assertEquals(ServiceBackground.class.getName(), stopped.getComponent().getClassName());
    }
}

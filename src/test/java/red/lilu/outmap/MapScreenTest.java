/*
 * Tests MainActivity on its own: the first-run chain of privacy policy, explanation sheets and
 * location permission; switching between WGS-84 and GCJ-02 layers and keeping layer, zoom and
 * centre across a restart; position text, heading marker and follow mode driven by simulated GPS
 * fixes; and deleting a track named in a list result. Results from other screens are passed in by
 * hand through receiveResult, and the main looper is idled after each step so that posted work has
 * run. Realm rows are written before the activity starts, so MainActivity shows them as markers
 * and lines on startup.
 */
package red.lilu.outmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.TilesOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The map screen through MainActivity: first run, layers, my position, deleting a track from the
 * list's result.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenTest {
    /**
     * A point given to six decimals, the precision the position text shows.
     */
    private static final double LON = 116.391667, LAT = 39.905556;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MapView mapView(Activity main) {
        return main.findViewById(R.id.mapView);
    }

    /**
     * Filters the map's overlays by type while keeping their drawing order.
     */
    private static <T extends Overlay> List<T> overlays(Activity main, Class<T> type) {
        List<T> list = new ArrayList<>();
        for (Overlay overlay : mapView(main).getOverlays()) {
            if (type.isInstance(overlay)) list.add(type.cast(overlay));
        }
        return list;
    }

    private static Marker marker(Activity main, String id) {
        for (Marker marker : overlays(main, Marker.class)) {
            if (id.equals(marker.getId())) return marker;
        }
        return null;
    }

    //隐私政策页按一个按钮，结果交回MainActivity
    private static void answerPolicy(MainActivity main, int buttonId) {
        // The policy screen was started for a result and is taken off the started queue here.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ActivityPrivacyPolicy.class.getName(), intent.getComponent().getClassName());
        Activity policy = Robolectric.buildActivity(ActivityPrivacyPolicy.class, intent).setup().get();
        policy.findViewById(buttonId).performClick();
        // Passes the policy screen's own result code and intent to MainActivity, as if the user
        // had returned.
        shadowOf(main).receiveResult(intent, shadowOf(policy).getResultCode(), shadowOf(policy).getResultIntent());
        idle();
    }

    //按下底部提示框的按钮
    private static void clickSheet(MainActivity main) {
        idle();
        // Bottom sheets are shown as dialog fragments tagged info; the looper is idled first so
        // the fragment has been attached.
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("info");
        sheet.getDialog().findViewById(R.id.button_ok).performClick();
        idle();
    }

    private static void assertNear(double expected, double actual) {
        // 1e-6 degrees is about a tenth of a metre.
        assertEquals(expected, actual, 1e-6);
    }

    @Test
    public void firstRunPolicySheetsAndPermission() {
        // The service is bound before each launch, since MainActivity binds to it while starting.
        AppHost.bindService();
        // 隐私政策：取消就关闭应用
        MainActivity main = AppHost.launch().get();
        answerPolicy(main, R.id.button_cancel);
        // Cancelling the policy finishes MainActivity at once.
        assertTrue(main.isFinishing());

        // 同意 -> 定位说明 -> 请求权限 -> 拒绝 -> 拒绝说明 -> 关闭应用
        main = AppHost.launch().get();
        answerPolicy(main, R.id.button_ok);
        clickSheet(main);
        // The location explanation sheet leads to a request for fine location only.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(request.requestedPermissions));
        // Takes whatever is still queued for a result, so the null check at the third launch sees
        // only that launch.
        shadowOf(main).getNextStartedActivityForResult();
        // Denial alone does not close the app; a sheet explains first.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(main.isFinishing());
        clickSheet(main);
        assertTrue(main.isFinishing());

        // 下次启动不再显示隐私政策；允许定位就显示地图
        main = AppHost.launch().get();
        // The policy answer was saved, so no policy screen is started on this launch.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        clickSheet(main);
        request = shadowOf(main).getLastRequestedPermission();
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Granting starts the background service.
        assertEquals(ServiceBackground.class.getName(), shadowOf(AppHost.app()).getNextStartedService().getComponent().getClassName());
        // A tile layer sits at the bottom of the overlay list once the map is shown.
        assertTrue(mapView(main).getOverlays().get(0) instanceof TilesOverlay);
        // The online satellite layer is the default, shown by its accent-coloured text.
        assertEquals(ContextCompat.getColor(main, R.color.colorAccent), ((TextView) main.findViewById(R.id.layer_online_satellite)).getCurrentTextColor());
    }

    @Test
    public void layerSwitchMovesMarkersAndIsKeptAcrossRestart() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        DbPlace place = realm.createObject(DbPlace.class, "p1");
        place.setLon(LON);
        place.setLat(LAT);
        place.setName("天安门");
        realm.commitTransaction();
        // Holds the expected GCJ-02 position, longitude at index 0 and latitude at index 1.
        double[] gcj = ChinaCoordinateTransformUtil.wgs84ToGcj02(LON, LAT);
        // 有加速度计：屏幕方向监听开着
        SensorManager sensors = (SensorManager) AppHost.app().getSystemService(Context.SENSOR_SERVICE);
        // Without an accelerometer no orientation listener would be registered, and the checks
        // below would not show one.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        ActivityController<MainActivity> controller = AppHost.startMap();
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        MainActivity main = controller.get();
        // 默认是WGS-84的在线卫星图，标记在库里的位置
        Marker marker = marker(main, "p1");
        assertNear(LAT, marker.getPosition().getLatitude());
        assertNear(LON, marker.getPosition().getLongitude());
        // 换到GCJ-02的高德图：标记按偏移移动，地图中心也跟着换算(中心按像素取，差1像素内)
        mapView(main).getController().setZoom(16.0);
        mapView(main).getController().setCenter(new GeoPoint(LAT, LON));
        // Switching to a GCJ-02 layer shifts every marker and the map centre by the same
        // conversion.
        main.layerTypeClick(main.findViewById(R.id.layer_online_amap));
        marker = marker(main, "p1");
        assertNear(gcj[1], marker.getPosition().getLatitude());
        assertNear(gcj[0], marker.getPosition().getLongitude());
        assertEquals(gcj[1], mapView(main).getMapCenter().getLatitude(), 1e-4);
        assertEquals(gcj[0], mapView(main).getMapCenter().getLongitude(), 1e-4);
        // 同为GCJ-02的地形图：不再移动；回到WGS-84的离线图：移回原处(往返1米内)
        main.layerTypeClick(main.findViewById(R.id.layer_online_terrain));
        assertNear(gcj[0], marker.getPosition().getLongitude());
        // The offline layer is WGS-84, so the marker returns to within 1e-5 degrees of its start.
        main.layerTypeClick(main.findViewById(R.id.layer_offline_osm));
        assertEquals(LAT, marker.getPosition().getLatitude(), 1e-5);
        assertEquals(LON, marker.getPosition().getLongitude(), 1e-5);

        // 图层、缩放和中心在重启后保留
        main.layerTypeClick(main.findViewById(R.id.layer_online_amap));
        mapView(main).getController().setZoom(12.0);
        mapView(main).getController().setCenter(new GeoPoint(30.5, 114.3));
        IGeoPoint saved = mapView(main).getMapCenter();
        // Pausing and destroying makes MainActivity save its map state.
        controller.pause().stop().destroy();
        // 关闭后不再监听传感器
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        // A plain launch is enough: the permission and the policy preference were already set by
        // startMap.
        main = AppHost.launch().get();
        assertEquals(12.0, mapView(main).getZoomLevelDouble(), 1e-9);
        IGeoPoint center = mapView(main).getMapCenter();
        assertEquals(saved.getLatitude(), center.getLatitude(), 1e-3);
        assertEquals(saved.getLongitude(), center.getLongitude(), 1e-3);
        // The restored layer is the AMap one, marked by accent colour.
        assertEquals(ContextCompat.getColor(main, R.color.colorAccent), ((TextView) main.findViewById(R.id.layer_online_amap)).getCurrentTextColor());
        marker = marker(main, "p1");
        // Markers load in GCJ-02 position under the restored layer.
        assertNear(gcj[1], marker.getPosition().getLatitude());
        assertNear(gcj[0], marker.getPosition().getLongitude());
    }

    private static void fix(double lon, double lat, float bearing) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(lon);
        location.setLatitude(lat);
        // An altitude of 52.4 shows as 52 in the height text.
        location.setAltitude(52.4);
        location.setAccuracy(5);
        location.setBearing(bearing);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Four seconds of simulated time let the location update reach MainActivity and the
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    @Test
    public void myPositionTextMarkerFollowAndDrag() {
        MainActivity main = AppHost.startMap().get();
        mapView(main).getController().setZoom(16.0);
        fix(LON, LAT, 90);
        assertEquals("经度：116.391667，纬度：39.905556", ((TextView) main.findViewById(R.id.text_lonlat)).getText().toString());
        assertEquals("海拔：52米，误差：5米", ((TextView) main.findViewById(R.id.text_height)).getText().toString());
        // 方向标记在定位处，罗盘方位90°(向东)是osmdroid的-90°
        List<Marker> markers = overlays(main, Marker.class);
        // Saved records are absent here, so the only marker is the position marker.
        assertEquals(1, markers.size());
        assertNear(LAT, markers.get(0).getPosition().getLatitude());
        assertNear(LON, markers.get(0).getPosition().getLongitude());
        // A compass bearing of 90 degrees, east, appears as a rotation of -90.
        assertEquals(-90f, markers.get(0).getRotation(), 1e-6);

        // 点按跟随：地图中心到我的位置，新的定位带着地图走
        main.findViewById(R.id.fab_my_location).performClick();
        assertEquals(LAT, mapView(main).getMapCenter().getLatitude(), 1e-4);
        fix(LON + 0.01, LAT + 0.01, 0);
        // While following, each new fix moves the map centre with it.
        assertEquals(LAT + 0.01, mapView(main).getMapCenter().getLatitude(), 1e-4);
        assertEquals(LON + 0.01, mapView(main).getMapCenter().getLongitude(), 1e-4);

        // 拖动地图结束跟随
        long t = SystemClock.uptimeMillis();
        mapView(main).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // A ten-pixel drag counts as the user moving the map, which ends follow.
        mapView(main).dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 110, 110, 0));
        IGeoPoint before = mapView(main).getMapCenter();
        fix(LON + 0.02, LAT + 0.02, 0);
        // The centre stays where the drag left it though a new fix arrived.
        assertEquals(before.getLatitude(), mapView(main).getMapCenter().getLatitude(), 1e-4);
        assertEquals(before.getLongitude(), mapView(main).getMapCenter().getLongitude(), 1e-4);
        // The position marker still follows each fix after follow has ended.
        assertNear(LAT + 0.02, markers.get(0).getPosition().getLatitude());
    }

    @Test
    public void listResultDeletesTrackPointsAndLine() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        DbTrack track = realm.copyToRealm(new DbTrack("t1", "规划"));
        for (int i = 0; i < 3; i++) {
            // Three points 0.01 degrees of longitude apart at times 0, 1000 and 2000.
            DbTrackPoint point = new DbTrackPoint(1000L * i, LON + i * 0.01, LAT, 50.0);
            realm.insert(point);
            track.getPoints().add(point);
        }
        realm.commitTransaction();
        // The points are copied out now, since the track's list cannot be read once the track is
        // deleted.
        List<DbTrackPoint> points = new ArrayList<>(track.getPoints());

        MainActivity main = AppHost.startMap().get();
        // The track shows as one line and one marker with its uuid as id.
        assertEquals(1, overlays(main, Polyline.class).size());
        assertNotNull(marker(main, "t1"));

        main.findViewById(R.id.efab_list).performClick();
        Intent listIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        // The list's result is built by hand, with all six extras present and only lineDeleteList
        // naming t1.
        Intent result = new Intent()
                .putStringArrayListExtra("lineDeleteList", new ArrayList<>(Arrays.asList("t1")))
                .putStringArrayListExtra("placeDeleteList", new ArrayList<String>())
                .putStringArrayListExtra("lineEditList", new ArrayList<String>())
                .putStringArrayListExtra("placeEditList", new ArrayList<String>())
                .putExtra("lineTo", "")
                .putExtra("placeTo", "");
        shadowOf(main).receiveResult(listIntent, Activity.RESULT_OK, result);

        assertTrue(overlays(main, Polyline.class).isEmpty());
        assertNull(marker(main, "t1"));
        // isValid turns false once a managed object has been deleted from Realm.
        assertFalse(track.isValid());
        for (DbTrackPoint point : points) {
            assertFalse(point.isValid());
        }
        // 重新启动应用后也找不到
        Realm.init(AppHost.app());
        assertNull(Realm.getDefaultInstance().where(DbTrack.class).equalTo("uuid", "t1").findFirst());
    }
}

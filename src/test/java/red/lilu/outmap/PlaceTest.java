/*
 * Exercises the place form under Robolectric. Each activity is built from the intent its caller
 * recorded, and its result is handed back through receiveResult, so MainActivity and
 * ActivityPlaceForm see the same flow as on a device. Saved places are read back from the default
 * Realm with find, after calling Realm.init again to act as a restart. Form errors are checked
 * through each field's error text and by the form not finishing. The DMS and GCJ-02 converter
 * forms are opened from the place form and their results fed into it.
 */
package red.lilu.outmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Places: the place form as MainActivity starts it, kept across a restart,
 * tags replaced on edit, the form's errors, and the DMS and GCJ-02 converters filling the form.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaceTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static CharSequence error(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getError();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Finds the marker whose id is the given place uuid by scanning every overlay; returns null
     * when none matches, which the restart check turns into a failure.
     */
    private static Marker marker(Activity main, String id) {
        for (Overlay overlay : ((MapView) main.findViewById(R.id.mapView)).getOverlays()) {
            if (overlay instanceof Marker && id.equals(((Marker) overlay).getId())) return (Marker) overlay;
        }
        return null;
    }

    private static List<String> tags(DbPlace place) {
        List<String> names = new ArrayList<>();
        for (DbTag tag : place.getTags()) names.add(tag.getName());
        return names;
    }

    private static DbPlace find(String uuid) {
        return Realm.getDefaultInstance().where(DbPlace.class).equalTo("uuid", uuid).findFirst();
    }

    //在表单里按确定，结果交回发起的活动
    private static Intent ok(Activity caller, Intent started, Activity form) {
        form.findViewById(R.id.button_ok).performClick();
        assertTrue(form.isFinishing());
        // Passing the form's result code and intent to the caller runs its result handling, which
        // is what adds the marker the first test looks up.
        shadowOf(caller).receiveResult(started, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        return shadowOf(form).getResultIntent();
    }

    @Test
    public void placeSavedAtMapCentreFoundAfterRestartAndTagsReplaced() {
        MainActivity main = AppHost.startMap().get();
        MapView mapView = main.findViewById(R.id.mapView);
        mapView.getController().setZoom(16.0);
        mapView.getController().setCenter(new GeoPoint(39.905556, 116.391667));
        // The centre is read back rather than reused, since the map may adjust what setCenter
        // asked for; the form must show this exact value formatted.
        IGeoPoint centre = mapView.getMapCenter();
        main.findViewById(R.id.fab_place).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity form = Robolectric.buildActivity(ActivityPlaceForm.class, intent).setup().get();
        String lon = Promise.LATLON_FORMAT.format(centre.getLongitude());
        String lat = Promise.LATLON_FORMAT.format(centre.getLatitude());
        assertEquals(lon, text(form, R.id.text_lon));
        assertEquals(lat, text(form, R.id.text_lat));
        type(form, R.id.text_name, "营地");
        type(form, R.id.text_text, "有水");
        type(form, R.id.text_tags, "水源 营地");
        // The returned result carries the new place's uuid, the key for both the marker and the
        // database lookup.
        String uuid = ok(main, intent, form).getStringExtra("uuid");
        // 地图上出现带名字的标记
        Marker marker = marker(main, uuid);
        // Coordinates are compared with the parsed form text, since the place holds the formatted
        // value rather than the raw centre.
        assertEquals(Double.valueOf(lat), marker.getPosition().getLatitude(), 1e-9);
        assertEquals(Double.valueOf(lon), marker.getPosition().getLongitude(), 1e-9);
        // The marker title holds the description typed into text_text, not the name.
        assertEquals("有水", marker.getTitle());

        // 应用重新启动(MainApplication.onCreate再读库文件)：同一查询找回地点，地图显示它
        Realm.init(AppHost.app());
        DbPlace place = find(uuid);
        assertEquals("营地", place.getName());
        assertEquals(Double.valueOf(lon), place.getLon(), 1e-9);
        assertEquals(Double.valueOf(lat), place.getLat(), 1e-9);
        assertEquals(Arrays.asList("水源", "营地"), tags(place));
        // A fresh MainActivity must draw the stored place without any form result.
        main = AppHost.launch().get();
        assertNotNull(marker(main, uuid));

        // 修改标签(标记窗口的修改按钮这样打开表单)：新标签替换旧标签
        intent = new Intent(AppHost.app(), ActivityPlaceForm.class).putExtra("uuid", uuid);
        form = Robolectric.buildActivity(ActivityPlaceForm.class, intent).setup().get();
        assertEquals("水源 营地", text(form, R.id.text_tags));
        type(form, R.id.text_tags, "山顶");
        // No result goes back to main here; the check is on the database alone, after another
        // re-init.
        form.findViewById(R.id.button_ok).performClick();
        Realm.init(AppHost.app());
        assertEquals(Arrays.asList("山顶"), tags(find(uuid)));
    }

    //只有符号或小数点的经纬度不是数值：两个都报错，表单不关
    private static void notNumbers(Activity form) {
        type(form, R.id.text_lon, "-");
        type(form, R.id.text_lat, ".");
        form.findViewById(R.id.button_ok).performClick();
        assertEquals("数值错误", error(form, R.id.text_lon));
        assertEquals("数值错误", error(form, R.id.text_lat));
        assertFalse(form.isFinishing());
    }

    @Test
    public void formErrorsSaveNothing() {
        Activity form = Robolectric.buildActivity(ActivityPlaceForm.class, new Intent(AppHost.app(), ActivityPlaceForm.class)).setup().get();
        // 没有带坐标打开：都空着
        form.findViewById(R.id.button_ok).performClick();
        assertEquals("必须输入", error(form, R.id.text_lon));
        assertEquals("必须输入", error(form, R.id.text_lat));
        assertEquals("必须填写", error(form, R.id.text_name));
        // 超出范围
        type(form, R.id.text_lon, "175.5");
        type(form, R.id.text_lat, "-85.1");
        type(form, R.id.text_name, "远方");
        form.findViewById(R.id.button_ok).performClick();
        assertEquals("数值错误", error(form, R.id.text_lon));
        assertEquals("数值错误", error(form, R.id.text_lat));
        notNumbers(form);
        assertTrue(Realm.getDefaultInstance().where(DbPlace.class).findAll().isEmpty());
        // 边界本身可以
        type(form, R.id.text_lon, "-175");
        type(form, R.id.text_lat, "85");
        form.findViewById(R.id.button_ok).performClick();
        assertTrue(form.isFinishing());
        // Exactly one place exists, so none of the refused attempts saved a row.
        assertEquals(1, Realm.getDefaultInstance().where(DbPlace.class).findAll().size());
    }

    /**
     * The started intent goes into started[0] so that ok can later return the converter's result
     * to the place form as the answer to that request.
     */
    private static Activity converter(Activity form, int button, Class<? extends Activity> type, Intent[] started) {
        form.findViewById(button).performClick();
        started[0] = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    private static void dms(Activity dms, String... values) {
        // Values are taken in the order lon degrees, minutes, seconds, then lat degrees, minutes,
        // seconds; passing fewer than six throws.
        int[] ids = {R.id.text_lon_d, R.id.text_lon_m, R.id.text_lon_s, R.id.text_lat_d, R.id.text_lat_m, R.id.text_lat_s};
        for (int i = 0; i < ids.length; i++) type(dms, ids[i], values[i]);
    }

    @Test
    public void convertersFillThePlaceForm() {
        Activity form = Robolectric.buildActivity(ActivityPlaceForm.class, new Intent(AppHost.app(), ActivityPlaceForm.class)).setup().get();
        Intent[] started = new Intent[1];
        // 度分秒：东经北纬
        Activity dms = converter(form, R.id.button_dms, ActivityCoordinateDmsForm.class, started);
        dms.findViewById(R.id.button_ok).performClick();
        assertFalse(dms.isFinishing());
        assertEquals("转换出错，检查输入是否正确完整！", ShadowToast.getTextOfLatestToast());
        dms(dms, "116", "23", "30", "39", "54", "20");
        ok(form, started[0], dms);
        // 116°23′30″ is 116 + 23/60 + 30/3600 = 116.391667, and 39°54′20″ is 39 + 0.9 + 0.005556 =
        // 39.905556, printed to six places.
        assertEquals("116.391667", text(form, R.id.text_lon));
        assertEquals("39.905556", text(form, R.id.text_lat));
        // 西经南纬由单选按钮的onClick给出负数
        dms = converter(form, R.id.button_dms, ActivityCoordinateDmsForm.class, started);
        dms(dms, "116", "23", "30", "39", "54", "20");
        // Ticking west and south negates the same magnitudes, giving -116.391667 and -39.905556.
        dms.findViewById(R.id.lonWest).performClick();
        dms.findViewById(R.id.latSouth).performClick();
        ok(form, started[0], dms);
        assertEquals("-116.391667", text(form, R.id.text_lon));
        assertEquals("-39.905556", text(form, R.id.text_lat));

        // GCJ-02(火星)坐标：得到WGS-84坐标，北京一带偏移约东0.006°、北0.0014°
        Activity mars = converter(form, R.id.button_mars, ActivityCoordinateMarsForm.class, started);
        notNumbers(mars);
        type(mars, R.id.text_lon, "116.397428");
        type(mars, R.id.text_lat, "39.90923");
        ok(form, started[0], mars);
        double lon = Double.valueOf(text(form, R.id.text_lon));
        double lat = Double.valueOf(text(form, R.id.text_lat));
        assertEquals(0.006, 116.397428 - lon, 0.002);
        assertEquals(0.0014, 39.90923 - lat, 0.001);
        // Converting the result back to GCJ-02 must return the typed coordinates to within 1e-5°,
        // so the conversion is checked against its own inverse.
        double[] back = ChinaCoordinateTransformUtil.wgs84ToGcj02(lon, lat);
        assertEquals(116.397428, back[0], 1e-5);
        assertEquals(39.90923, back[1], 1e-5);
    }
}

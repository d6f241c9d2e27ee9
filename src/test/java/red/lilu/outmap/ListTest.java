/*
 * Drives the list screen from end to end. Each test saves two tracks and three places to Realm,
 * opens the map with location already allowed, and taps the map's list button, then builds
 * ActivityList from the intent MainActivity started for a result. Helpers find rows by the name
 * they show, pass results from the edit forms and the import picker back into the list, and
 * returnToMain hands the finished list's result to MainActivity so the map's markers can be
 * checked. Export tests follow the share chooser's content uri to the file it names. Import tests
 * feed files back through the picker and wait on the main looper for new rows or toasts.
 */
package red.lilu.outmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.material.textfield.TextInputEditText;

import io.realm.Realm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import mil.nga.sf.geojson.Feature;
import mil.nga.sf.geojson.FeatureCollection;
import mil.nga.sf.geojson.FeatureConverter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The list screen as MainActivity's list button starts it: two tracks and three places
 * saved the way the app saves them, the list's result handed back to MainActivity's map.
 * Labelled markers draw their names into bitmaps, which needs real graphics.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListTest {
    /**
     * Uuids of the two tracks and three places saved in setUp, in list order: tracks first, then
     * places.
     */
    private String t1, t2, p1, p2, p3;
    /**
     * The map activity, which stays open across several list visits so its markers can be checked
     * after each result.
     */
    private MainActivity main;
    /**
     * Kept so the list's result can be delivered back to main as the answer to this exact request.
     */
    private Intent listIntent;
    private ActivityList list;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the first test's folders in a static cache; every test here has its own
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so reflection must unlock it before it can be read.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Both points of each track lie inside a small box; t2 spans only 0.02 degrees of
        // latitude, which the zoom test relies on.
        t1 = track("山路", 116.30, 39.90, 116.32, 39.92);
        t2 = track("河谷", 116.50, 40.10, 116.55, 40.12);
        p1 = place("营地", 116.31, 39.91);
        p2 = place("水源", 116.40, 40.00);
        p3 = place("垭口", 116.45, 40.05);
        // Records must exist before the map starts, because MainActivity loads its markers at
        // startup.
        main = AppHost.startMap().get();
        // Must follow startMap: it clicks the list button inside main.
        openList();
    }

    // 像规划轨迹的确定按钮那样保存
    private static String track(String name, double lon1, double lat1, double lon2, double lat2) {
        String uuid = UUID.randomUUID().toString();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // The track is made managed first, so that each inserted point can be appended to its
        // managed points list in the same transaction.
        DbTrack dbTrack = realm.copyToRealm(new DbTrack(uuid, name));
        // The first constructor value ends up as the fourth GeoJSON coordinate in the export
        // (1000.0 and 4500.0), with 0.0 as the third.
        for (DbTrackPoint point : Arrays.asList(new DbTrackPoint(1000L, lon1, lat1, 0.0), new DbTrackPoint(4500L, lon2, lat2, 0.0))) {
            realm.insert(point);
            dbTrack.getPoints().add(point);
        }
        realm.commitTransaction();
        return uuid;
    }

    // 像地点表单那样保存
    private static String place(String name, double lon, double lat) {
        String uuid = UUID.randomUUID().toString();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // The uuid is passed as the primary key when the object is created, so later lookups by
        // uuid find it.
        DbPlace dbPlace = realm.createObject(DbPlace.class, uuid);
        dbPlace.setLon(lon);
        dbPlace.setLat(lat);
        dbPlace.setName(name);
        // An empty text is set explicitly, as the form does, rather than leaving the field unset.
        dbPlace.setText("");
        realm.insertOrUpdate(dbPlace);
        realm.commitTransaction();
        return uuid;
    }

    private void openList() {
        // The list is opened for a result, so a started activity with a request code is queued
        // rather than a plain start.
        main.findViewById(R.id.efab_list).performClick();
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_CODE_ACTIVITY_LIST, started.requestCode);
        listIntent = started.intent;
        // setup takes the activity through create, start and resume, so the rows exist when the
        // test reads them.
        list = Robolectric.buildActivity(ActivityList.class, listIntent).setup().get();
    }

    /** Hands the finished list's result to MainActivity and returns it. */
    private Intent returnToMain() {
        // Only a finished list has a final result code and intent to hand back.
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        Intent result = shadowOf(list).getResultIntent();
        // The same intent that started the list is passed back, so that MainActivity matches the
        // result to its request code.
        shadowOf(main).receiveResult(listIntent, Activity.RESULT_OK, result);
        // Advances simulated time by three seconds so that work MainActivity posts or delays after
        // the result has run before the map is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return result;
    }

    private List<String> names() {
        ViewGroup rows = list.findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Reads each row's name view in child order, so the order matches the order the
            // adapter shows.
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.text_name)).getText().toString());
        }
        return names;
    }

    private View row(String name) {
        ViewGroup rows = list.findViewById(R.id.list);
        // lastIndexOf picks the later row when a name appears twice, as it does after an import
        // adds a second 山路, 营地 and 水源.
        return rows.getChildAt(names().lastIndexOf(name));
    }

    private void check(String... names) {
        // Ticks each row's checkbox; the delete and export buttons act on the ticked rows.
        for (String name : names) row(name).findViewById(R.id.check).performClick();
    }

    private MapView map() {
        return main.findViewById(R.id.mapView);
    }

    private Marker marker(String uuid) {
        for (Overlay overlay : map().getOverlays()) {
            // Markers are matched by id, which holds the record's uuid; a missing marker returns
            // null so tests can assert deletion.
            if (overlay instanceof Marker && uuid.equals(((Marker) overlay).getId())) return (Marker) overlay;
        }
        return null;
    }

    /** The marker's label is the text icon MainActivity draws for that name. */
    private void assertLabel(String name, Marker marker) {
        // Builds a reference marker with the same colours and font size, so only the label text
        // can make the bitmaps differ.
        Marker expected = new Marker(map());
        expected.setTextLabelBackgroundColor(marker.getTextLabelBackgroundColor());
        expected.setTextLabelForegroundColor(marker.getTextLabelForegroundColor());
        expected.setTextLabelFontSize(marker.getTextLabelFontSize());
        expected.setTextIcon(name);
        // sameAs compares pixels, so this passes only if the marker's icon was redrawn for the
        // expected name; it needs the native graphics mode.
        assertTrue(name, ((BitmapDrawable) marker.getIcon()).getBitmap().sameAs(((BitmapDrawable) expected.getIcon()).getBitmap()));
    }

    /** Edit button -> form with the row's uuid -> new name saved -> the form's result back to the list. */
    private void rename(String name, Class<?> form, String uuid, String newName) {
        // The edit button starts the form for a result, carrying the row's uuid.
        row(name).findViewById(R.id.button_edit).performClick();
        IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        // Tracks and places open different forms; the class name shows which one the list chose.
        assertEquals(form.getName(), started.intent.getComponent().getClassName());
        assertEquals(uuid, started.intent.getStringExtra("uuid"));
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<Activity>) form, started.intent).setup().get();
        ((TextInputEditText) activity.findViewById(R.id.text_name)).setText(newName);
        activity.findViewById(R.id.button_ok).performClick();
        // Passes the form's real code and intent through, so the list sees exactly what the form
        // returned.
        shadowOf(list).receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
    }

    /** Runs an export button and returns the content uri that the share chooser hands out. */
    private Uri export(int button, String type) throws Exception {
        // Drops earlier starts so that the peek below waits only for this export's chooser.
        shadowOf(list).clearNextStartedActivities();
        list.findViewById(button).performClick();
        // Export runs off the main thread; the chooser appears only once its result has been
        // posted to the main looper.
        AppHost.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, which carries the file's type and stream uri.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The authority shows the uri was made by the app's FileProvider, not a file path.
        assertEquals("red.lilu.outmap.provider", uri.getAuthority());
        return uri;
    }

    /**
     * The file behind a shared uri: the provider names it and gives its size. (Opening the uri
     * itself needs java.io opened to Robolectric's file descriptors, which this build doesn't do.)
     */
    private File shared(Uri uri) {
        // Querying a FileProvider uri with no projection returns its display name and size
        // columns.
        try (Cursor cursor = list.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The display name is the file's name inside the external cache directory, where the
            // export writes.
            File file = new File(list.getExternalCacheDir(), cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // A matching size shows that the file found is the one the provider serves.
            assertEquals(file.length(), cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
            return file;
        }
    }

    /** The import button's picker answered with the uri. */
    private void pick(Uri uri) {
        list.findViewById(R.id.button_import).performClick();
        IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        // The picker uses the document opener, so the result carries a uri in its data.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        // Answers as the picker would: OK with the chosen uri set as data.
        shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private int count(Class<? extends io.realm.RealmObject> c) {
        // Counts all rows of a type through this thread's default Realm instance.
        return Realm.getDefaultInstance().where(c).findAll().size();
    }

    @Test
    public void showsEveryTrackAndPlace_backReturnsEmptyLists() {
        // Tracks come first, then places, each in the order they were saved.
        assertEquals(Arrays.asList("山路", "河谷", "营地", "水源", "垭口"), names());
        // The tag text begins with the record's kind, 轨迹 for a track and 地点 for a place.
        assertTrue(((TextView) row("河谷").findViewById(R.id.text_tags)).getText().toString().startsWith("轨迹"));
        assertTrue(((TextView) row("垭口").findViewById(R.id.text_tags)).getText().toString().startsWith("地点"));

        list.onBackPressed();
        Intent result = returnToMain();
        // Back with no changes still sends all four lists, each empty, never absent.
        for (String key : new String[]{"lineEditList", "placeEditList", "lineDeleteList", "placeDeleteList"}) {
            assertEquals(key, 0, result.getStringArrayListExtra(key).size());
        }
        // An empty string, not null, means nothing was picked to move to.
        assertEquals("", result.getStringExtra("lineTo"));
        assertEquals("", result.getStringExtra("placeTo"));
        // MainActivity keeps every marker when the result asks for nothing.
        for (String uuid : new String[]{t1, t2, p1, p2, p3}) assertNotNull(marker(uuid));
    }

    @Test
    public void pickTrackZoomsToIt_pickPlaceCentresIt() {
        // Tapping a row's text picks it and closes the list.
        row("河谷").findViewById(R.id.item_text).performClick();
        Intent result = returnToMain();
        assertEquals(t2, result.getStringExtra("lineTo"));
        assertEquals("", result.getStringExtra("placeTo"));
        org.osmdroid.util.BoundingBox box = map().getBoundingBox();
        // The box holds t2's marker but not t1's, so the map framed the picked track alone.
        assertTrue(box.toString(), box.contains(marker(t2).getPosition()) && !box.contains(marker(t1).getPosition()));
        // t2 spans 0.02 degrees of latitude, so a span under 0.5 shows a real zoom-in.
        assertTrue(box.toString(), box.getLatitudeSpan() < 0.5);

        // main stays open, so the list can be opened again for a second pick.
        openList();
        row("垭口").findViewById(R.id.item_text).performClick();
        result = returnToMain();
        assertEquals("", result.getStringExtra("lineTo"));
        assertEquals(p3, result.getStringExtra("placeTo"));
        // A picked place is centred at zoom level 12.
        assertEquals(12.0, map().getZoomLevelDouble(), 0.01);
        assertEquals(marker(p3).getPosition().getLatitude(), map().getMapCenter().getLatitude(), 1e-3);
        assertEquals(marker(p3).getPosition().getLongitude(), map().getMapCenter().getLongitude(), 1e-3);
    }

    @Test
    public void editTrackAndPlace_listAndMapShowNewNames() {
        rename("山路", ActivityTrackForm.class, t1, "新山路");
        rename("营地", ActivityPlaceForm.class, p1, "新营地");
        // Renames show at once in the list, in the same row positions.
        assertEquals(Arrays.asList("新山路", "河谷", "新营地", "水源", "垭口"), names());

        list.onBackPressed();
        Intent result = returnToMain();
        // Each edited uuid appears once, split into lines and places by record kind.
        assertEquals(Arrays.asList(t1), result.getStringArrayListExtra("lineEditList"));
        assertEquals(Arrays.asList(p1), result.getStringArrayListExtra("placeEditList"));
        // The map's label for t1 must have been redrawn with the new name.
        assertLabel("新山路", marker(t1));
        assertLabel("新营地", marker(p1));
        // An unedited track keeps the label of its unchanged name.
        assertLabel("河谷", marker(t2));
    }

    @Test
    public void deleteSelected_goesFromListMapAndDatabase_evenAfterAnEdit() {
        rename("水源", ActivityPlaceForm.class, p2, "新水源");
        // p2 is ticked under its new name, since rows are found by the text they show.
        check("河谷", "新水源");
        list.findViewById(R.id.button_delete).performClick();
        // Deletion removes the rows at once, before the list is closed.
        assertEquals(Arrays.asList("山路", "营地", "垭口"), names());

        list.onBackPressed();
        Intent result = returnToMain();
        assertEquals(Arrays.asList(t2), result.getStringArrayListExtra("lineDeleteList"));
        assertEquals(Arrays.asList(p2), result.getStringArrayListExtra("placeDeleteList"));
        // 改过又删的地点不再算修改，主界面不会去找已删除的记录
        assertEquals(0, result.getStringArrayListExtra("placeEditList").size());
        assertNull(marker(t2));
        assertNull(marker(p2));
        assertNotNull(marker(t1));
        assertNotNull(marker(p3));
        // The records are gone from Realm as well as from the screen.
        assertNull(Realm.getDefaultInstance().where(DbTrack.class).equalTo("uuid", t2).findFirst());
        assertNull(Realm.getDefaultInstance().where(DbPlace.class).equalTo("uuid", p2).findFirst());
        // Two tracks and three places minus one of each leave one track and two places.
        assertEquals(1, count(DbTrack.class));
        assertEquals(2, count(DbPlace.class));
    }

    @Test
    public void exportGeoJsonZip_holdsTheSelectedFeatures() throws Exception {
        // Ticks one track and two places; 河谷 and 垭口 must stay out of the export.
        check("山路", "营地", "水源");
        Uri uri = export(R.id.button_export, "application/zip");
        String json = null;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(shared(uri)))) {
            // Reads every entry and keeps the text of the last .geojson entry; other entries are
            // skipped.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().endsWith(".geojson")) json = IOUtils.toString(zip, "UTF-8");
            }
        }
        FeatureCollection collection = FeatureConverter.toFeatureCollection(json);
        HashSet<Object> names = new HashSet<>();
        for (Feature feature : collection.getFeatures()) names.add(feature.getProperties().get("name"));
        assertEquals(new HashSet<Object>(Arrays.asList("山路", "营地", "水源")), names);
        // Three features, one per ticked row, with no extra.
        assertEquals(3, collection.numFeatures());
        String line = FeatureConverter.toStringValue(collection.getFeatures().get(0).getGeometry());
        // The track's first feature keeps each point as longitude, latitude, 0.0 and the saved
        // time 1000 or 4500.
        assertTrue(line, line.contains("[116.3,39.9,0.0,1000.0],[116.32,39.92,0.0,4500.0]"));
    }

    @Test
    public void exportKml_parsesAndHoldsTrackAndPlaces() throws Exception {
        check("山路", "营地", "水源");
        Uri uri = export(R.id.button_kml, "application/vnd.google-earth.kml+xml");
        Document kml;
        // The shared file itself is parsed; a parse error would fail the test.
        kml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(shared(uri));
        NodeList placemarks = kml.getElementsByTagName("Placemark");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < placemarks.getLength(); i++) {
            names.add(((org.w3c.dom.Element) placemarks.item(i)).getElementsByTagName("name").item(0).getTextContent());
        }
        // Placemarks appear in list order, one per ticked row.
        assertEquals(Arrays.asList("山路", "营地", "水源"), names);
        NodeList coordinates = kml.getElementsByTagName("coordinates");
        // A track's coordinates are longitude,latitude,altitude tuples separated by whitespace.
        assertEquals("116.3,39.9,0.0  116.32,39.92,0.0", coordinates.item(0).getTextContent().trim());
        // The first place, 营地, written as longitude,latitude,0.
        assertEquals("116.31,39.91,0", coordinates.item(1).getTextContent().trim());
    }

    @Test
    public void importExportedZipAndPickedGeoJson_newItemsInListAndOnMap() throws Exception {
        // Exports the same three records whose import is then checked.
        check("山路", "营地", "水源");
        Uri zip = export(R.id.button_export, "application/zip");
        // 选择器给的content uri：名字问提供者，内容就是导出的文件
        shadowOf(list.getContentResolver()).registerInputStream(zip, new FileInputStream(shared(zip)));
        // The zip passes through the picker as a content uri, as a document picker would give it.
        pick(zip);
        // Five rows plus the zip's one track and two places makes eight.
        AppHost.waitFor(() -> names().size() == 8);
        File geojson = new File(list.getCacheDir(), "泉.geojson");
        FileUtils.writeStringToFile(geojson, "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\","
                + "\"geometry\":{\"type\":\"Point\",\"coordinates\":[116.6,40.2]},\"properties\":{\"name\":\"泉眼\"}}]}", "UTF-8");
        // A file uri of a bare .geojson is also accepted.
        pick(Uri.fromFile(geojson));
        // One more place, 泉眼, makes nine.
        AppHost.waitFor(() -> names().size() == 9);
        // Imported rows are added after the existing ones, in the order they were read.
        assertEquals(Arrays.asList("山路", "河谷", "营地", "水源", "垭口", "山路", "营地", "水源", "泉眼"), names());

        list.onBackPressed();
        Intent result = returnToMain();
        ArrayList<String> lines = result.getStringArrayListExtra("lineEditList");
        ArrayList<String> places = result.getStringArrayListExtra("placeEditList");
        // One imported track, and three places: two from the zip and 泉眼.
        assertEquals(1, lines.size());
        assertEquals(3, places.size());
        assertLabel("山路", marker(lines.get(0)));
        // The third uuid in places is 泉眼's, because that file was imported last.
        assertLabel("泉眼", marker(places.get(2)));
        // GeoJSON puts longitude first, so 40.2 from [116.6,40.2] is stored as latitude.
        assertEquals(40.2, Realm.getDefaultInstance().where(DbPlace.class).equalTo("uuid", places.get(2)).findFirst().getLat(), 1e-9);
        // Two saved tracks plus one imported make three; three saved places plus three imported
        // make six.
        assertEquals(3, count(DbTrack.class));
        assertEquals(6, count(DbPlace.class));
        for (String uuid : places) assertNotNull(marker(uuid));
    }

    @Test
    public void importOtherFileOrBrokenFeature_toastsErrorKeepsWhatWasCommitted() throws Exception {
        File text = new File(list.getCacheDir(), "notes.txt");
        // The content is a valid empty collection, so the refusal does not come from parsing it.
        FileUtils.writeStringToFile(text, "{\"type\":\"FeatureCollection\",\"features\":[]}", "UTF-8");
        pick(Uri.fromFile(text));
        AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("导入失败: 选择的不是geojson或他人分享文件!", ShadowToast.getTextOfLatestToast());
        // A refused file adds no rows.
        assertEquals(5, names().size());
        // 第二个要素中途出错(第四个值超出时间范围)：它写下的撤回，前一个留下，之后照样能写
        File broken = new File(list.getCacheDir(), "坏.geojson");
        FileUtils.writeStringToFile(broken, "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\","
                + "\"geometry\":{\"type\":\"Point\",\"coordinates\":[116.6,40.2]},\"properties\":{\"name\":\"泉眼\"}},{\"type\":\"Feature\","
                + "\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[116.6,40.2,0,1e19],[116.7,40.3,0,1e19]]},\"properties\":{\"name\":\"坏\"}}]}", "UTF-8");
        pick(Uri.fromFile(broken));
        // The second failure adds a second toast; waiting on the count avoids reading the first
        // toast again.
        AppHost.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("导入失败: "));
        // A write from a new thread must finish within five seconds; it would block if the failed
        // import still held Realm's write transaction.
        Executors.newSingleThreadExecutor().submit(() -> place("溪", 116.7, 40.3)).get(5, TimeUnit.SECONDS);
        // 没传完的zip(断在数据描述里)：错误没有说明文字，照样提示
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Closing the stream writes the data descriptor, central directory and end record.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("a.geojson"));
            out.write("{}".getBytes());
        }
        File cut = new File(list.getCacheDir(), "断.zip");
        // ISO-8859-1 maps each byte to one char, so indexOf gives a byte offset; adding 8 keeps
        // the descriptor's four signature bytes and its CRC and cuts off the rest.
        FileUtils.writeByteArrayToFile(cut, Arrays.copyOf(zip.toByteArray(), zip.toString("ISO-8859-1").indexOf("PK\7\10") + 8));
        pick(Uri.fromFile(cut));
        AppHost.waitFor(() -> ShadowToast.shownToastCount() == 3);
        // The toast shows the exception's name, since it carries no message.
        assertEquals("导入失败: java.io.EOFException", ShadowToast.getTextOfLatestToast());

        list.onBackPressed();
        Intent result = returnToMain();
        // Neither edit list names anything, though one place from the broken file stayed in Realm.
        assertEquals(0, result.getStringArrayListExtra("lineEditList").size());
        assertEquals(0, result.getStringArrayListExtra("placeEditList").size());
        // Five places: three saved, the broken file's first feature, and the one written from the
        // other thread.
        assertEquals(2, count(DbTrack.class));
        assertEquals(5, count(DbPlace.class));
    }
}

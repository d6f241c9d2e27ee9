/*
 * Drives the offline map page under Robolectric with native graphics. Each test starts a StandIn
 * server on a temporary folder to answer tile requests, and closes it afterwards. openOffline
 * stores zoom 18, starts the map and follows the offline panel's button into ActivityOffline. The
 * download tests then total the rows of the tiles-*.sqlite files written to the app's external
 * Downloads directory. The drawing test goes the other way: it writes one PNG row into such a file
 * through OsmdroidDb and checks that the map paints it.
 */
package red.lilu.outmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import red.lilu.outmap.db.OsmdroidDb;
import red.lilu.outmap.db.OsmdroidTiles;
import stubs.StandIn;

/**
 * Offline tiles, downloaded through ActivityOffline from the stand-in tile
 * servers, and the offline layer drawing a row written through OsmdroidTilesDao.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OfflineTest {
    @Rule
    public TemporaryFolder website = new TemporaryFolder();
    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        //地图的在线图层和检查更新都走替身
        standIn = StandIn.start(website.getRoot());
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, passed or failed, so each test starts its own StandIn.
        standIn.close();
    }

    private static File downloads() {
        return AppHost.app().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    //估算文字里的字节数
    private static double estimateKb(TextView text) {
        // Captures the number before " KB"; e.g. "预计数据大小：450 KB" gives 450.0.
        Matcher matcher = Pattern.compile("预计数据大小：([\\d.]+) KB").matcher(text.getText());
        assertTrue(text.getText().toString(), matcher.find());
        return Double.parseDouble(matcher.group(1));
    }

    //放大到18级(可见区域只有几十张瓦片)，从地图的离线面板打开离线地图页
    private static Activity openOffline() {
        AppHost.app().getSharedPreferences(MainActivity.P, 0).edit().putString(MainActivity.P_MAP_ZOOM, "18").commit();
        MainActivity main = AppHost.startMap().get();
        main.findViewById(R.id.efab_offline_map).performClick();
        main.findViewById(R.id.button_offline_ok).performClick();
        // The panel's OK only starts an activity, and Robolectric records that intent instead of
        // launching it, so the test builds ActivityOffline from it by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityOffline.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityOffline.class, intent).setup().get();
    }

    private static File[] tileFiles() {
        return downloads().listFiles((dir, name) -> name.matches("tiles-.*\\.sqlite"));
    }

    //各个瓦片库里查到的行数之和
    private static long rows(String sql, String... args) {
        long rows = 0;
        for (File file : tileFiles()) {
            // Each file is opened read-only and closed after its count, so the sum covers every
            // matching database.
            SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            rows += DatabaseUtils.longForQuery(db, sql, args);
            db.close();
        }
        return rows;
    }

    @Test
    public void downloadsVisibleAreaIntoTilesDatabase() throws Exception {
        Activity offline = openOffline();
        TextView size = offline.findViewById(R.id.text_size);
        View ok = offline.findViewById(R.id.button_ok);
        View osm = offline.findViewById(R.id.check_osm);
        View satellite = offline.findViewById(R.id.check_satellite);
        assertFalse(ok.isEnabled());
        osm.performClick();
        // The estimate appears asynchronously after a layer is ticked, and parsing before its
        // prefix shows would fail.
        AppHost.waitFor(() -> size.getText().toString().startsWith("预计数据大小"));
        double oneLayer = estimateKb(size);
        // The test takes the estimate as 15 KB per tile, so dividing gives one layer's tile count:
        // 450 KB would be 30 tiles, later expected as the osm row count.
        long count = Math.round(oneLayer / 15);
        assertTrue(count > 0 && ok.isEnabled());
        satellite.performClick();
        // Ticking the satellite layer as well must exactly double the estimate, as both layers
        // cover the same visible tiles.
        assertEquals(oneLayer * 2, estimateKb(size), 0.01);
        //都不选：OK不可用
        osm.performClick();
        satellite.performClick();
        assertFalse(ok.isEnabled());
        osm.performClick();
        satellite.performClick();
        assertTrue(ok.isEnabled());

        ok.performClick();
        AppHost.waitFor(() -> size.getText().toString().equals("下载完毕^^"));
        assertEquals(1, tileFiles().length);
        assertEquals(count * 2, rows("SELECT COUNT(*) FROM tiles"));
        assertEquals(count, rows("SELECT COUNT(*) FROM tiles WHERE provider = ?", "layer_offline_osm"));
    }

    @Test
    public void errorAnswersAreNotSavedAsTiles() throws Exception {
        Activity offline = openOffline();
        TextView size = offline.findViewById(R.id.text_size);
        offline.findViewById(R.id.check_osm).performClick();
        AppHost.waitFor(() -> offline.findViewById(R.id.button_ok).isEnabled());
        //瓦片服务器拒绝(请求过多)：下载照样走完，库里没有错误内容当作瓦片
        standIn.failTiles(429);
        offline.findViewById(R.id.button_ok).performClick();
        AppHost.waitFor(() -> size.getText().toString().equals("下载完毕^^"));
        assertEquals(0, rows("SELECT COUNT(*) FROM tiles"));
    }

    @Test
    public void offlineLayerDrawsRowWrittenThroughDao() throws Exception {
        //红色瓦片：4级(12,6)，地图首次打开的中心所在
        Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        tile.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        tile.compress(Bitmap.CompressFormat.PNG, 100, png);
        OsmdroidDb db = OsmdroidDb.getDb(AppHost.app(), new File(downloads(), "tiles-x.sqlite").getAbsolutePath());
        // The key packs zoom, x and y as ((z << z) + x) << z + y: for zoom 4, (64 + 12) << 4 =
        // 1216, plus 6 gives 1222. The insert runs on its own thread and is joined before close,
        // so the row exists when the map opens.
        Thread writer = new Thread(() -> db.tilesDao().insert(new OsmdroidTiles((((4L << 4) + 12) << 4) + 6, "layer_offline_osm", png.toByteArray())));
        writer.start();
        writer.join();
        db.close();

        MainActivity main = AppHost.startMap().get();
        main.findViewById(R.id.layer_offline_osm).performClick();
        View root = main.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(540, 960, Bitmap.Config.ARGB_8888);
        AppHost.waitFor(() -> {
            // Each poll lays out and draws the whole window at 540×960 again, because tiles load
            // asynchronously and an earlier frame may not hold them yet.
            root.measure(View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 540, 960);
            root.draw(new Canvas(screen));
            return screen.getPixel(270, 480) == Color.RED;
        });
        // A pixel near the top falls outside the one red tile, showing the layer drew only that
        // tile rather than filling the screen red.
        assertNotEquals(Color.RED, screen.getPixel(270, 50));
    }
}

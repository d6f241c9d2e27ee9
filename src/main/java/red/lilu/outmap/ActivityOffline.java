/*
 * Lets the user pick map sources for the bounding box passed in, estimates the download size, then
 * caches the tiles into a new SQLite file while showing progress. Each checkbox click updates the
 * shared type set and, on the first check, starts an asynchronous tile count that feeds the
 * estimate. The cache task is built in onCreate with that same set and is only executed from OK,
 * which first disables the checkboxes. The task reports back through a main-thread Handler that
 * counts finished tiles and switches the screen to its done state.
 */
package red.lilu.outmap;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;

import java.io.File;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;
import org.joda.time.LocalDateTime;
import org.osmdroid.util.BoundingBox;

import red.lilu.outmap.db.OsmdroidDb;

public class ActivityOffline extends AppCompatActivity {
    private static final String T = "调试";

    private BoundingBox boundingBox;
    private TextView text_size;
    private TextView text_tip;
    private ProgressBar progress;
    private MaterialButton button_ok;
    private MaterialButton button_cancel;

    /**
     * Ids of the checked source checkboxes; its size multiplies the tile count, and this same set
     * object is given to the cache task.
     */
    private HashSet<Integer> typeSet = new HashSet<>();
    /**
     * Tiles covering the bounding box across the zoom range for a single source; zero means not
     * yet counted.
     */
    private long tileCount = 0;
    /**
     * Holds the estimate's tile total until the cache task sends its own total in a what == 2
     * message, which then replaces it.
     */
    private long totalCount = 0;
    private long freeSpaceBytes;
    private String freeSpaceText;
    private long downloadCount = 0;
    private AsyncTaskTileCache asyncTaskTileCache;

    /**
     * Estimates 15 KB per tile over all checked sources; e.g. 2000 tiles with two sources give
     * 4000 tiles and 61,440,000 bytes. OK is enabled only for a nonzero estimate, so unchecking
     * every box blocks the download, while a size above free space only adds a warning.
     */
    private void updateSize() {
        totalCount = tileCount * typeSet.size();
        long sizeBytes = totalCount * 1024 * 15;// 按单张切片约15kb估算
        if (sizeBytes == 0L) {
            button_ok.setEnabled(false);
        }
        else {
            button_ok.setEnabled(true);
        }
        String warning = "";
        if (sizeBytes > freeSpaceBytes) {
            warning = "存储空间不一定够用，请缩小区域！";
        }
        text_size.setText(String.format("预计数据大小：%s，剩余存储空间：%s。%s", Promise.humanReadableByteCount(sizeBytes), freeSpaceText, warning));
    }

    public void onCheck(View view) {
        MaterialCheckBox checkBox = (MaterialCheckBox) view;
        if (checkBox.isChecked()) {
            typeSet.add(checkBox.getId());
        } else {
            typeSet.remove(checkBox.getId());
        }
        // OK stays disabled until updateSize runs, so the download cannot start before a tile
        // count exists.
        button_ok.setEnabled(false);
        // The count is fetched once, on the first click that finds it zero; later clicks reuse it
        // and only redo the arithmetic.
        if (tileCount == 0) {
            text_size.setText("正在计算数据大小...");
            AsyncTaskTileCount asyncTaskTileCount = new AsyncTaskTileCount(new AsyncTaskTileCount.Listener() {
                @Override
                public void onCount(long count) {
                    tileCount = count;
                    updateSize();
                }
            }, MainActivity.MIN_ZOOM_LEVEL, MainActivity.MAX_ZOOM_LEVEL, boundingBox.getLonWest(), boundingBox.getLatNorth(), boundingBox.getLonEast(), boundingBox.getLatSouth());
            asyncTaskTileCount.execute();
        }
        else {
            updateSize();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("下载离线地图");

        text_size = findViewById(R.id.text_size);
        text_tip = findViewById(R.id.text_tip);
        progress = findViewById(R.id.progress);
        button_ok = findViewById(R.id.button_ok);
        button_cancel = findViewById(R.id.button_cancel);

        progress.setMax(100);

        // Required extra: both the count and the cache task read its four edges.
        boundingBox = getIntent().getParcelableExtra("boundingBox");

        freeSpaceBytes = getExternalCacheDir().getFreeSpace();  // 剩余存储空间
        freeSpaceText = FileUtils.byteCountToDisplaySize(freeSpaceBytes);

        // Runs on the main thread, so the counters and views change only there; what == 1 marks
        // one tile finished and what == 2 carries the task's total under the key count.
        Handler handler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == 1) {
                    downloadCount += 1;
                } else if (message.what == 2) {
                    totalCount = message.getData().getLong("count");
                }

                Log.d(T, String.format("完成数量: %s, 总数: %s", downloadCount, totalCount));

                // Reaching the total clears the screen-on flag set in onCreate, hides cancel and
                // turns OK into a close button.
                if (downloadCount >= totalCount) {
                    // 下载完成
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    text_size.setText("下载完毕^^");
                    text_tip.setText("切换到相应离线地图即可在没网的环境下使用，不用耗费流量。");
                    progress.setProgress(100);

                    button_cancel.setVisibility(View.GONE);
                    button_ok.setText("关闭");
                    button_ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            // Opens MainActivity in a cleared task, so back does not return to
                            // this screen.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    });
                    button_ok.setEnabled(true);
                }
                else {
                    // Float division keeps the percentage from truncating to zero; 30 of 120 tiles
                    // gives 25.
                    int totalProgress = (int) ((float) downloadCount / totalCount * 100);
                    progress.setProgress(totalProgress);
                }
            }
        };

        // A timestamped name gives each visit its own database file in the app's download folder.
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), String.format("tiles-%s.sqlite", LocalDateTime.now().toString("yyyyMMdd-HHmmss")));
        // Built while the type set is still empty; the checkboxes fill that same set object before
        // OK calls execute.
        asyncTaskTileCache = new AsyncTaskTileCache(handler, OsmdroidDb.getDb(getApplicationContext(), file.getAbsolutePath()), MainActivity.MIN_ZOOM_LEVEL, MainActivity.MAX_ZOOM_LEVEL, boundingBox.getLonWest(), boundingBox.getLatNorth(), boundingBox.getLonEast(), boundingBox.getLatSouth(), typeSet);

        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                asyncTaskTileCache.cancel(true);
                asyncTaskTileCache.onCancelled();
                finish();
            }
        });
        button_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the checkboxes keeps the type set fixed once the task starts; OK comes
                // back only as the close button when the download ends.
                button_ok.setEnabled(false);
                findViewById(R.id.check_satellite).setEnabled(false);
                findViewById(R.id.check_terrain).setEnabled(false);
                findViewById(R.id.check_osm).setEnabled(false);
                asyncTaskTileCache.execute();
            }
        });
    }
}

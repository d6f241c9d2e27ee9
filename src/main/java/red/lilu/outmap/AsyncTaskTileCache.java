/*
 * Downloads the tiles covering a longitude/latitude box for each chosen layer and stores them in
 * OsmdroidDb. doInBackground builds an OkHttp client with bounded concurrency and, for each layer
 * id in typeSet, calls cache. cache walks every other zoom level from minZ to maxZ and enqueues
 * one request per tile, and the OkHttp callbacks save the responses. onPostExecute reports how
 * many requests were enqueued, and onCancelled stops both the loops and any outstanding calls.
 */
package red.lilu.outmap;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import red.lilu.outmap.db.OsmdroidDb;
import red.lilu.outmap.db.OsmdroidTiles;
import red.lilu.outmap.db.OsmdroidTilesDao;

/**
 * Downloads map tiles for the bounding box into OsmdroidDb through OkHttp. The handler gets what=1
 * for each answered tile, and what=2 with "count" once all requests are enqueued.
 */
public class AsyncTaskTileCache extends AsyncTask<Void, Void, String> {
    private static final String TAG = "调试";
    private Handler handler;
    private OsmdroidDb osmdroidDb;
    private OsmdroidTilesDao tilesDao;
    private int minZ;
    private int maxZ;
    private double lonWest;
    private double latNorth;
    private double lonEast;
    private double latSouth;
    private HashSet<Integer> typeSet;
    private OkHttpClient client;
    /**
     * Counts tiles enqueued, not tiles downloaded; it grows on the background thread and is read
     * in onPostExecute.
     */
    private long totalCount = 0;


    public AsyncTaskTileCache(Handler handler, OsmdroidDb osmdroidDb, int minZ, int maxZ, double lonWest, double latNorth, double lonEast, double latSouth, HashSet<Integer> typeSet) {
        this.handler = handler;
        this.osmdroidDb = osmdroidDb;
        this.minZ = minZ;
        this.maxZ = maxZ;
        this.lonWest = lonWest;
        this.latNorth = latNorth;
        this.lonEast = lonEast;
        this.latSouth = latSouth;
        this.typeSet = typeSet;
    }

    private void cache(double lonWest, double latNorth, double lonEast, double latSouth, String urlTpl, String layerSign) {
        // Zoom steps by 2, so minZ 10 and maxZ 15 visit only 10, 12 and 14.
        for (int zoom = minZ; zoom <= maxZ; zoom += 2) {
            Log.d(TAG, layerSign + "-级别:" + zoom);
            // The loops below treat nw as holding the smaller x and y and se the larger, both
            // inclusive; if nw holds the larger values, they run zero times.
            int[] nw = Promise.getTileNumber(lonWest, latNorth, zoom);
            int[] se = Promise.getTileNumber(lonEast, latSouth, zoom);
            for (int x = nw[0]; x <= se[0]; x++) {
                for (int y = nw[1]; y <= se[1]; y++) {
                    if (isCancelled()) {
                        return;
                    }
                    totalCount += 1;
                    // Packs zoom, x and y into one key, e.g. zoom=2, x=1, y=3: ((2<<2)+1)<<2 = 36,
                    // plus 3 gives 39.
                    final long osmdroidIndex = ((((long) zoom << zoom) + x) << zoom) + y;
                    // The three placeholder characters in urlTpl are replaced by x, y and zoom,
                    // each at its first occurrence.
                    String url = urlTpl.replaceFirst("横", String.valueOf(x)).replaceFirst("竖", String.valueOf(y)).replaceFirst("缩", String.valueOf(zoom));
                    // enqueue returns at once; the callback runs later on an OkHttp thread,
                    // possibly after doInBackground has returned.
                    client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // A failed request sends no handler message, so the number of what=1
                            // messages can end up below the reported count.
                            Log.w(TAG, e);
                            Log.w(TAG, String.format("下载保存瓦片失败-索引：%s，地址：%s", osmdroidIndex, call.request().url().toString()));
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // Runs on an OkHttp thread; the body is read fully before the response
                            // is closed. An error answer is counted but not saved as a tile.
                            if (response.isSuccessful()) {
                                tilesDao.insert(new OsmdroidTiles(osmdroidIndex, layerSign, response.body().bytes()));
                            }
                            response.close();
                            handler.sendEmptyMessage(1);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected String doInBackground(Void... voids) {
        tilesDao = osmdroidDb.tilesDao();
        // At most 30 calls run at once and at most 10 per host; further enqueued calls wait in the
        // dispatcher's queue.
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.setMaxRequests(30);
        dispatcher.setMaxRequestsPerHost(10);
        client = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .dispatcher(dispatcher)
                .build();
        // Layers are keyed by checkbox view ids; an id matching no case is ignored.
        for (int layer : typeSet) {
            switch (layer) {
                case R.id.check_osm:
                    // OpenStreetMap
                    cache(lonWest, latNorth, lonEast, latSouth, "https://tile.openstreetmap.org/缩/横/竖.png", "layer_offline_osm");
                    break;
                case R.id.check_satellite:
                    // 卫星
                    cache(lonWest, latNorth, lonEast, latSouth, "https://mt0.google.cn/vt/lyrs=s&x=横&y=竖&z=缩", "layer_offline_satellite");
                    break;
                case R.id.check_terrain:
                    // 地形
                    double[] nw = ChinaCoordinateTransformUtil.wgs84ToGcj02(lonWest, latNorth);
                    double[] se = ChinaCoordinateTransformUtil.wgs84ToGcj02(lonEast, latSouth);
                    cache(nw[0], nw[1], se[0], se[1], "https://mt0.google.cn/vt/lyrs=p&x=横&y=竖&z=缩", "layer_offline_terrain");
                    break;
            }
        }
        // Returning means only that all requests were enqueued; downloads may still be running
        // when onPostExecute posts what=2.
        return "";
    }

    @Override
    protected void onPostExecute(String s) {
        // AsyncTask does not call this after cancel(); it runs onCancelled instead, so no what=2
        // message is sent in that case.
        Log.i(TAG, "实际瓦片总数:" + totalCount);
        Message cacheDone = new Message();
        cacheDone.what = 2;
        Bundle bundle = new Bundle();
        bundle.putLong("count", totalCount);
        cacheDone.setData(bundle);
        handler.sendMessage(cacheDone);
    }

    @Override
    protected void onCancelled() {
        Log.i(TAG, "瓦片缓存取消");
        // The loops check isCancelled() before each tile; cancelAll drops queued and running calls.
        if (client != null)
            client.dispatcher().cancelAll();
    }
}

/*
 * Sums, over every second zoom level from minZ up to maxZ, the number of tiles between the tile of
 * the north-west corner and that of the south-east corner, off the main thread, then passes the
 * total to the Listener.
 */
package red.lilu.outmap;

import android.os.AsyncTask;

/**
 * Counts the tiles of one layer for the bounding box, walked as AsyncTaskTileCache walks them,
 * and reports the count on the main thread.
 */
public class AsyncTaskTileCount extends AsyncTask<Void, Void, Long> {
    private Listener listener;
    private int minZ;
    private int maxZ;
    private double lonWest;
    private double latNorth;
    private double lonEast;
    private double latSouth;

    public interface Listener {
        void onCount(long count);
    }

    public AsyncTaskTileCount(Listener listener, int minZ, int maxZ, double lonWest, double latNorth, double lonEast, double latSouth) {
        this.listener = listener;
        this.minZ = minZ;
        this.maxZ = maxZ;
        this.lonWest = lonWest;
        this.latNorth = latNorth;
        this.lonEast = lonEast;
        this.latSouth = latSouth;
    }

    @Override
    protected Long doInBackground(Void... voids) {
        long count = 0;
        // 与AsyncTaskTileCache相同，级别每次加2
        for (int i = minZ; i <= maxZ; i += 2) {
            int[] nw = Promise.getTileNumber(lonWest, latNorth, i);
            int[] se = Promise.getTileNumber(lonEast, latSouth, i);
            // Long arithmetic keeps large counts, such as the 65536 by 65536 tiles of a
            // whole-world box at zoom 16, from overflowing int; max(0) gives zero when the corners
            // are swapped. Example: nw (3,1) and se (4,2) add 2 × 2 = 4.
            count += Math.max(0L, se[0] - nw[0] + 1L) * Math.max(0L, se[1] - nw[1] + 1L);
        }
        return count;
    }

    @Override
    protected void onPostExecute(Long count) {
        listener.onCount(count);
    }
}

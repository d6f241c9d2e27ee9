/*
 * Exports the selected tracks and places from Realm as one GeoJSON FeatureCollection, packed into
 * a zip in the cache directory. doInBackground looks up the records whose uuid is in lineList or
 * placeList, turns each track into a LineString feature and each place into a Point feature, and
 * writes the collection as UTF-8 into a staging folder. It then zips that folder and deletes it.
 * onPostExecute hands the zip, or the stored error message, to the Listener on the main thread.
 */
package red.lilu.outmap;

import android.os.AsyncTask;
import android.util.Log;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mil.nga.sf.geojson.Feature;
import mil.nga.sf.geojson.FeatureCollection;
import mil.nga.sf.geojson.FeatureConverter;
import mil.nga.sf.geojson.LineString;
import mil.nga.sf.geojson.Point;
import mil.nga.sf.geojson.Position;

import org.apache.commons.io.FileUtils;

public class AsyncTaskFileExport extends AsyncTask<Void, Void, File> {
    private static final String TAG = "调试";
    /**
     * Stamped as the "source" property of every exported feature, tracks and places alike.
     */
    public static final String SOURCE = "里路GeoJSON-1";
    private Listener listener;
    private File cacheDir;
    private String fileName;
    private ArrayList<String> lineList;
    private ArrayList<String> placeList;
    /**
     * Passed to onError when doInBackground returns null; it keeps this default unless an
     * IOException supplies its message.
     */
    private String errorMessage = "未知";

    public interface Listener {
        void onDone(File file);

        void onError(String msg);
    }

    public AsyncTaskFileExport(Listener listener, File cacheDir, ArrayList<String> lineList, ArrayList<String> placeList, String fileName) {
        this.listener = listener;
        this.cacheDir = cacheDir;
        this.lineList = lineList;
        this.placeList = placeList;
        this.fileName = fileName;
    }

    @Override
    protected File doInBackground(Void... voids) {
        // The Realm instance is opened on the background thread and closed in the finally block,
        // so it never leaves this method.
        Realm realm = Realm.getDefaultInstance();
        FeatureCollection featureCollection = new FeatureCollection();
        try {
            String[] uuids = new String[lineList.size()];
            // The uuid list is copied to an array for the in() query; a uuid with no matching
            // record yields no feature.
            for (DbTrack track : realm.where(DbTrack.class).in("uuid", lineList.toArray(uuids)).findAll()) {
                List<Position> positions = new ArrayList<>();
                for (DbTrackPoint trackPoint : track.getPoints()) {
                    // Each point becomes lon, lat, alt plus its timestamp as a fourth element,
                    // formatted through Promise.INT_FORMAT and parsed back to a double; the
                    // importer reads this fourth element back as the point's time.
                    positions.add(new Position(trackPoint.getLon(), trackPoint.getLat(), trackPoint.getAlt(), Double.valueOf(Promise.INT_FORMAT.format(trackPoint.getTs()))));
                }
                LineString lineString = new LineString();
                lineString.setCoordinates(positions);

                // A LinkedHashMap keeps insertion order, so the JSON properties appear as source,
                // name, text, tags; the importer looks up name, text and tags by these same keys.
                Map<String, Object> properties = new LinkedHashMap<>();
                properties.put("source", SOURCE);
                properties.put("name", track.getName());
                properties.put("text", track.getText());
                properties.put("tags", MainActivity.tagsToText(track.getTags()));

                Feature feature = new Feature(lineString);
                feature.setProperties(properties);

                featureCollection.addFeature(feature);
            }
            uuids = new String[placeList.size()];
            for (DbPlace place : realm.where(DbPlace.class).in("uuid", placeList.toArray(uuids)).findAll()) {
                Point point = new Point();
                // Places carry no altitude or time, only longitude then latitude.
                point.setCoordinates(new Position(place.getLon(), place.getLat()));

                Map<String, Object> properties = new LinkedHashMap<>();
                properties.put("source", SOURCE);
                properties.put("name", place.getName());
                properties.put("text", place.getText());
                properties.put("tags", MainActivity.tagsToText(place.getTags()));

                Feature feature = new Feature(point);
                feature.setProperties(properties);

                featureCollection.addFeature(feature);
            }
            // The zip and the staging folder share baseName, and the GeoJSON inside the folder is
            // baseName plus ".geojson".
            String baseName = String.format("外图轨迹地点-%s", fileName);
            File file = new File(cacheDir, baseName + ".zip");
            File geoJsonFile = new File(cacheDir, baseName);
            // 清理缓存
            if (geoJsonFile.exists())
                FileUtils.deleteDirectory(geoJsonFile);
            // The check above removes any staging folder left by an earlier export with the same
            // name, so only the new GeoJSON is packed.
            FileUtils.forceMkdir(geoJsonFile);
            FileUtils.writeStringToFile(new File(geoJsonFile, baseName + ".geojson"), FeatureConverter.toStringValue(featureCollection), "UTF-8");
            Zip.getInstance().pack(geoJsonFile, file);
            // Once packing succeeds the staging folder is removed, leaving only the zip in
            // cacheDir.
            FileUtils.deleteDirectory(geoJsonFile);
            return file;
        } catch (IOException e) {
            Log.w(TAG, e);
            errorMessage = e.getMessage();
        } finally {
            realm.close();
        }
        return null;
    }

    @Override
    protected void onPostExecute(File result) {
        // A null result means the IOException branch ran, so errorMessage holds the reason.
        if (result == null) {
            listener.onError(errorMessage);
        } else {
            listener.onDone(result);
        }
    }
}

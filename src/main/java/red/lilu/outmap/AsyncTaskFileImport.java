/*
 * Imports tracks and places into Realm from a picked file: either a single GeoJSON file, or a zip
 * whose top-level .geojson files are each imported. doInBackground copies or unpacks the input
 * stream into a uniquely named temporary path under cacheDir. importGeoJson then turns every
 * LineString feature into a DbTrack with its DbTrackPoints and every Point feature into a DbPlace,
 * collecting the new uuids. The background step returns an empty string on success or an error
 * text, and onPostExecute routes that to the Listener. The realm field is opened and closed inside
 * doInBackground, so importGeoJson may only run from there.
 */
package red.lilu.outmap;

import android.os.AsyncTask;
import android.util.Log;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import mil.nga.sf.GeometryType;
import mil.nga.sf.geojson.Feature;
import mil.nga.sf.geojson.FeatureCollection;
import mil.nga.sf.geojson.FeatureConverter;
import mil.nga.sf.geojson.LineString;
import mil.nga.sf.geojson.Point;
import mil.nga.sf.geojson.Position;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;

public class AsyncTaskFileImport extends AsyncTask<Void, Void, String> {
    private static final String TAG = "调试";
    private Listener listener;
    private File cacheDir;
    private InputStream inputStream;
    private String extension;
    /**
     * Filled by importGeoJson with the uuids of created tracks in feature order and passed to
     * onDone; placeList does the same for places.
     */
    private ArrayList<String> lineList = new ArrayList<>();
    private ArrayList<String> placeList = new ArrayList<>();
    private Realm realm;

    public interface Listener {
        void onDone(ArrayList<String> lineList, ArrayList<String> placeList);

        void onError(String msg);
    }

    public AsyncTaskFileImport(Listener listener, File cacheDir, InputStream inputStream, String extension) {
        this.listener = listener;
        this.cacheDir = cacheDir;
        this.inputStream = inputStream;
        this.extension = extension;
    }

    /**
     * Each feature gets its own transaction, so a failure in a later feature leaves earlier
     * features committed. Features with a geometry other than LineString or Point are skipped.
     */
    private void importGeoJson(String json) {
        FeatureCollection featureCollection = FeatureConverter.toFeatureCollection(json);
        for (Feature feature : featureCollection.getFeatures()) {
            if (feature.getGeometryType().equals(GeometryType.LINESTRING)) {
                LineString lineString = (LineString) feature.getGeometry();
                Map<String, Object> properties = feature.getProperties();
                // Defaults when a property is missing: name "X", empty text, no tags. For tracks,
                // "text" wins over "description" when both are present.
                String name = "X";
                String text = "";
                String tagstr = "";
                if (properties.containsKey("name"))
                    name = String.valueOf(properties.get("name"));
                if (properties.containsKey("text"))
                    text = String.valueOf(properties.get("text"));
                else if (properties.containsKey("description"))
                    text = String.valueOf(properties.get("description"));
                if (properties.containsKey("tags"))
                    tagstr = String.valueOf(properties.get("tags"));

                realm.beginTransaction();
                DbTrack track = realm.createObject(DbTrack.class, UUID.randomUUID().toString());
                track.setName(name);
                track.setText(text);
                // Tags are split on single spaces and empty pieces are skipped, so "a  b" yields
                // the two tags a and b.
                String[] tags = tagstr.split(" ");
                for (String tagName : tags) {
                    if (tagName.isEmpty()) continue;
                    DbTag tag = new DbTag();
                    tag.setName(tagName);
                    realm.insertOrUpdate(tag);
                    track.getTags().add(tag);
                }
                for (Position position : lineString.getCoordinates()) {
                    // A position with no extra element gets the current time. Otherwise its first
                    // extra element, the slot the exporter fills, is formatted through
                    // Promise.INT_FORMAT and parsed as the timestamp.
                    Long ts = System.currentTimeMillis();
                    if (position.getAdditionalElements().size() > 0) {
                        ts = Long.valueOf(Promise.INT_FORMAT.format(position.getAdditionalElements().get(0)));
                    }
                    // GeoJSON order is x = longitude, y = latitude, z = altitude; z may be absent,
                    // and the check below then stores 0.0.
                    DbTrackPoint trackPoint = new DbTrackPoint(ts, position.getX(), position.getY(), position.getZ());
                    if (trackPoint.getAlt() == null) {
                        trackPoint.setAlt(0.0d);
                    }
                    realm.insert(trackPoint);
                    track.getPoints().add(trackPoint);
                }
                realm.insert(track);
                realm.commitTransaction();
                // The uuid is recorded only after the commit, so the list holds only saved tracks.
                lineList.add(track.getUuid());
            } else if (feature.getGeometryType().equals(GeometryType.POINT)) {
                Point point = (Point) feature.getGeometry();
                Map<String, Object> properties = feature.getProperties();
                // Unlike the track branch, "description" is checked after "text" here, so it
                // overrides text when both are present.
                String name = "X";
                String text = "";
                String tagstr = "";
                if (properties.containsKey("name"))
                    name = String.valueOf(properties.get("name"));
                if (properties.containsKey("text"))
                    text = String.valueOf(properties.get("text"));
                if (properties.containsKey("description"))
                    text = String.valueOf(properties.get("description"));
                if (properties.containsKey("tags"))
                    tagstr = String.valueOf(properties.get("tags"));

                realm.beginTransaction();
                DbPlace place = realm.createObject(DbPlace.class, UUID.randomUUID().toString());
                place.setLon(point.getCoordinates().getX());
                place.setLat(point.getCoordinates().getY());
                place.setName(name);
                place.setText(text);
                String[] tags = tagstr.split(" ");
                for (String tagName : tags) {
                    if (tagName.isEmpty()) continue;
                    DbTag tag = new DbTag();
                    tag.setName(tagName);
                    realm.insertOrUpdate(tag);
                    place.getTags().add(tag);
                }
                realm.insert(place);
                realm.commitTransaction();
                placeList.add(place.getUuid());
            }
        }
    }

    @Override
    protected String doInBackground(Void... voids) {
        realm = Realm.getDefaultInstance();
        // Holds whichever temporary path was created, so the finally block can delete it.
        File tmp = null;
        try {
            if (extension.equals("zip")) {
                File tmpDir = tmp = new File(cacheDir, UUID.randomUUID().toString());
                FileUtils.forceMkdir(tmpDir);
                Zip.getInstance().un(inputStream, tmpDir);
                // A null directory filter limits the search to files directly in tmpDir; .geojson
                // files inside subfolders of the zip are not imported.
                Collection<File> geojsonFiles = FileUtils.listFiles(tmpDir, FileFilterUtils.suffixFileFilter(".geojson"), null);
                for (File geojsonFile : geojsonFiles)
                    importGeoJson(FileUtils.readFileToString(geojsonFile, "UTF-8"));
                // An empty string is the success signal that onPostExecute checks.
                return "";
            } else if (extension.equals("geojson")) {
                File geojsonFile = tmp = new File(cacheDir, UUID.randomUUID().toString());
                FileUtils.copyInputStreamToFile(inputStream, geojsonFile);
                importGeoJson(FileUtils.readFileToString(geojsonFile, "UTF-8"));
                return "";
            }
        } catch (Exception e) {
            Log.w(TAG, e);
            // A feature that failed mid-import takes back what its transaction wrote so far.
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            // The message is preferred, with toString as the fallback when it is null, so the
            // error text is never empty and cannot be read as success.
            return e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            // The stream is closed on every path, including unsupported extensions, and the
            // temporary files are removed here, also when the import failed.
            try {
                inputStream.close();
            } catch (IOException e) {
                Log.w(TAG, e);
            }
            FileUtils.deleteQuietly(tmp);
            realm.close();
        }
        // Reached only for an extension other than zip or geojson, after the finally block has
        // closed the stream.
        return "选择的不是geojson或他人分享文件!";
    }

    @Override
    protected void onPostExecute(String result) {
        if (!result.isEmpty()) {
            listener.onError(result);
        } else {
            listener.onDone(lineList, placeList);
        }
    }
}

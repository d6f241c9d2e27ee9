/*
 * Writes the selected tracks and places as a KML document in the cache directory using the
 * platform XmlSerializer. doInBackground emits one shared line style, then for each track a
 * Placemark with its LineString and a gx:Tour that replays the track point by point, and finally a
 * Folder with one Placemark per place. Every startTag is matched by an endTag at the same nesting
 * depth, which the serializer needs for well-formed output. The file, or the stored error message,
 * reaches the Listener through onPostExecute.
 */
package red.lilu.outmap;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlSerializer;

public class AsyncTaskKmlExport extends AsyncTask<Void, Void, File> {
    private static final String TAG = "调试";
    private Listener listener;
    private File cacheDir;
    private String fileName;
    private ArrayList<String> lineList;
    private ArrayList<String> placeList;
    /**
     * Passed to onError when the export fails; replaced by the IOException message if one is
     * caught.
     */
    private String errorMessage = "未知";

    public interface Listener {
        void onDone(File file);

        void onError(String msg);
    }

    public AsyncTaskKmlExport(Listener listener, File cacheDir, ArrayList<String> lineList, ArrayList<String> placeList, String fileName) {
        this.listener = listener;
        this.cacheDir = cacheDir;
        this.lineList = lineList;
        this.placeList = placeList;
        this.fileName = fileName;
    }

    @Override
    protected File doInBackground(Void... voids) {
        Realm realm = Realm.getDefaultInstance();
        FileOutputStream fs = null;
        try {
            String baseName = String.format("外图-%s", fileName);
            // The name is built from a fixed prefix and fileName; FileOutputStream overwrites an
            // existing file of that name.
            File file = new File(cacheDir, baseName + ".kml");
            fs = new FileOutputStream(file);
            XmlSerializer serializer = Xml.newSerializer();
            // The encoding given to setOutput and the one declared in startDocument must agree;
            // both are UTF-8 here.
            serializer.setOutput(fs, "utf-8");
            serializer.startDocument("UTF-8", null);

            serializer.startTag(null, "kml");
            // The gx prefix is declared on the root element so the gx:Tour, gx:Playlist and
            // gx:FlyTo elements written below resolve to its namespace.
            serializer.attribute(null, "xmlns", "http://www.opengis.net/kml/2.2");
            serializer.attribute(null, "xmlns:gx", "http://www.google.com/kml/ext/2.2");
            serializer.startTag(null, "Document");

            serializer.startTag(null, "name");
            serializer.text(fileName);
            serializer.endTag(null, "name");

            serializer.startTag(null, "open");
            serializer.text("1");
            serializer.endTag(null, "open");

            serializer.startTag(null, "description");
            serializer.text("外图：越野穿越轨迹。点击 https://app.example 了解。");
            serializer.endTag(null, "description");

            // Defined once and shared by every track Placemark through styleUrl "#pathStyle"; KML
            // reads colour text as hex in aabbggrr order.
            serializer.startTag(null, "Style");
            serializer.attribute(null, "id", "pathStyle");
            serializer.startTag(null, "LineStyle");
            serializer.startTag(null, "color");
            serializer.text("7f00ffff");
            serializer.endTag(null, "color");
            serializer.startTag(null, "width");
            serializer.text("6");
            serializer.endTag(null, "width");
            serializer.endTag(null, "LineStyle");
            serializer.startTag(null, "PolyStyle");
            serializer.startTag(null, "color");
            serializer.text("7f00ff00");
            serializer.endTag(null, "color");
            serializer.endTag(null, "PolyStyle");
            serializer.endTag(null, "Style");

            String[] uuids = new String[lineList.size()];
            // Tracks are fetched by uuid in one query; a uuid without a record is skipped.
            for (DbTrack track : realm.where(DbTrack.class).in("uuid", lineList.toArray(uuids)).findAll()) {
                serializer.startTag(null, "Placemark");
                serializer.startTag(null, "name");
                serializer.text(track.getName());
                serializer.endTag(null, "name");
                serializer.startTag(null, "description");
                serializer.text(track.getText());
                serializer.endTag(null, "description");
                serializer.startTag(null, "styleUrl");
                serializer.text("#pathStyle");
                serializer.endTag(null, "styleUrl");
                serializer.startTag(null, "LineString");

                serializer.startTag(null, "extrude");
                serializer.text("0");
                serializer.endTag(null, "extrude");
                serializer.startTag(null, "tessellate");
                serializer.text("0");
                serializer.endTag(null, "tessellate");
                // With clampToGround, viewers drape the line on the terrain, so the altitudes
                // written into coordinates do not set its height.
                serializer.startTag(null, "altitudeMode");
                serializer.text("clampToGround");
                serializer.endTag(null, "altitudeMode");

                serializer.startTag(null, "coordinates");
                for (DbTrackPoint point : track.getPoints()) {
                    // KML coordinates are lon,lat,alt tuples separated by whitespace; the padding
                    // spaces keep consecutive points apart, e.g. " 116.1,40.2,50.0
                    // 116.2,40.3,52.0 ".
                    serializer.text(String.format(" %s,%s,%s ", point.getLon(), point.getLat(), point.getAlt()));
                }
                serializer.endTag(null, "coordinates");

                serializer.endTag(null, "LineString");
                serializer.endTag(null, "Placemark");

                // Each track's tour is written after its Placemark as a sibling inside Document,
                // one tour per track.
                serializer.startTag(null, "gx:Tour");
                serializer.startTag(null, "name");
                serializer.text(String.format("%s-回放", track.getName()));
                serializer.endTag(null, "name");
                serializer.startTag(null, "gx:Playlist");
                // i is the index of the next point: each pass advances it by one and reads that
                // point, so each FlyTo's duration is the time until the following point.
                int i = 0;
                for (DbTrackPoint trackPoint : track.getPoints()) {
                    double duration = 0;
                    if (i + 1 < track.getPoints().size()) {
                        i += 1;
                        DbTrackPoint nextPoint = track.getPoints().get(i);
                        // The timestamp difference is divided by 1000 to give seconds, so ts 5000
                        // then 8500 gives a 3.5 second flight. The last point has no successor and
                        // keeps 0.
                        duration = (nextPoint.getTs() - trackPoint.getTs()) / 1000.0;
                    }
                    serializer.startTag(null, "gx:FlyTo");
                    serializer.startTag(null, "gx:duration");
                    serializer.text(String.valueOf(duration));
                    serializer.endTag(null, "gx:duration");

                    serializer.startTag(null, "gx:flyToMode");
                    serializer.text("smooth");
                    serializer.endTag(null, "gx:flyToMode");

                    serializer.startTag(null, "Camera");

                    serializer.startTag(null, "longitude");
                    serializer.text(String.format("%s", trackPoint.getLon()));
                    serializer.endTag(null, "longitude");

                    serializer.startTag(null, "latitude");
                    serializer.text(String.format("%s", trackPoint.getLat()));
                    serializer.endTag(null, "latitude");

                    serializer.startTag(null, "altitude");
                    // The camera sits at a fixed altitude of 1000 for every point, whatever
                    // altitude was recorded.
                    serializer.text("1000");
                    serializer.endTag(null, "altitude");

                    serializer.endTag(null, "Camera");
                    serializer.endTag(null, "gx:FlyTo");
                }
                serializer.endTag(null, "gx:Playlist");
                serializer.endTag(null, "gx:Tour");
            }

            // All places go into one Folder, which is written even when placeList is empty.
            serializer.startTag(null, "Folder");
            serializer.startTag(null, "name");
            serializer.text("地点");
            serializer.endTag(null, "name");
            serializer.startTag(null, "open");
            serializer.text("1");
            serializer.endTag(null, "open");
            uuids = new String[placeList.size()];
            for (DbPlace place : realm.where(DbPlace.class).in("uuid", placeList.toArray(uuids)).findAll()) {
                serializer.startTag(null, "Placemark");
                serializer.startTag(null, "name");
                serializer.text(place.getName());
                serializer.endTag(null, "name");
                serializer.startTag(null, "description");
                serializer.text(place.getText());
                serializer.endTag(null, "description");
                serializer.startTag(null, "Point");
                serializer.startTag(null, "coordinates");
                // Places have no altitude, so 0 is written as the third value.
                serializer.text(String.format(" %s,%s,%s ", place.getLon(), place.getLat(), 0));
                serializer.endTag(null, "coordinates");
                serializer.endTag(null, "Point");
                serializer.endTag(null, "Placemark");
            }
            serializer.endTag(null, "Folder");

            serializer.endTag(null, "Document");
            serializer.endTag(null, "kml");
            serializer.endDocument();
            // The stream is flushed and closed before returning, so the file is complete when the
            // Listener receives it. closeQuietly in finally covers the paths where an exception
            // skipped this.
            fs.flush();
            fs.close();
            return file;
        } catch (IOException e) {
            Log.w(TAG, e);
            errorMessage = e.getMessage();
        } finally {
            IOUtils.closeQuietly(fs);
            // The Realm instance is closed on every path, after the track and place objects it
            // returned have been read for the last time.
            realm.close();
        }
        return null;
    }

    @Override
    protected void onPostExecute(File result) {
        // A null result means the IOException branch ran and errorMessage holds the reason.
        if (result == null) {
            listener.onError(errorMessage);
        } else {
            listener.onDone(result);
        }
    }
}

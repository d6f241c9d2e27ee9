/*
 * Realm record for one point of a track, held in a track's points list rather than having a key of
 * its own.
 */
package red.lilu.outmap;

import io.realm.RealmObject;

/**
 * 轨迹点，坐标为WGS84，ts为毫秒时间戳，alt可能为空
 */
public class DbTrackPoint extends RealmObject {
    private long ts;
    private Double lon;
    private Double lat;
    private Double alt;

    public DbTrackPoint() {
    }

    public DbTrackPoint(Long ts, Double lon, Double lat, Double alt) {
        // Passing a null ts throws NullPointerException, since the field is a primitive long; a
        // null lon, lat or alt is stored as null.
        this.ts = ts;
        this.lon = lon;
        this.lat = lat;
        this.alt = alt;
    }

    public long getTs() {
        return ts;
    }

    public Double getLon() {
        return lon;
    }

    public Double getLat() {
        return lat;
    }

    public Double getAlt() {
        return alt;
    }

    public void setAlt(Double alt) {
        this.alt = alt;
    }
}

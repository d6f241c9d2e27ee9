/*
 * Realm record for a place, found by its uuid primary key; name, text and coordinates are set
 * through setters, while tags are changed by editing the list that getTags returns.
 */
package red.lilu.outmap;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * 地点，坐标为WGS84
 */
public class DbPlace extends RealmObject {
    /**
     * No setter exists, so the uuid is set when the record is created and is not changed through
     * this class.
     */
    @PrimaryKey
    private String uuid;
    private double lon;
    private double lat;
    private String name;
    private String text;
    private RealmList<DbTag> tags = new RealmList<>();

    public String getUuid() {
        return uuid;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public RealmList<DbTag> getTags() {
        return tags;
    }
}

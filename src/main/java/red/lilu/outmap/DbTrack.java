/*
 * Realm record for a track: a uuid key and a name from the two-argument constructor, optional text
 * and tags, and its points in list order.
 */
package red.lilu.outmap;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * 轨迹(记录的或规划的)
 */
public class DbTrack extends RealmObject {
    @PrimaryKey
    private String uuid;
    private String name;
    //记录或规划后还没编辑过的轨迹也要能导出，所以默认是空文字
    private String text = "";
    private RealmList<DbTag> tags = new RealmList<>();
    /**
     * Points are kept in the order they were added to the list.
     */
    private RealmList<DbTrackPoint> points = new RealmList<>();

    /**
     * Realm needs this public no-argument constructor to create objects itself.
     */
    public DbTrack() {
    }

    public DbTrack(String uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public String getUuid() {
        return uuid;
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

    public RealmList<DbTrackPoint> getPoints() {
        return points;
    }
}

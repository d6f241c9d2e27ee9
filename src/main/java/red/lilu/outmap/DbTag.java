/*
 * Realm record for one tag; the primary key makes one object per name, which track and place tag
 * lists point to.
 */
package red.lilu.outmap;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * 标签，名字即主键
 */
public class DbTag extends RealmObject {
    @PrimaryKey
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

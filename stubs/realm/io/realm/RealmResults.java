// Stand-in for Realm (io.realm.RealmResults): Realm's native library can't load on a desktop JVM/Robolectric.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 查询结果：查询时库里对象的快照，元素是库里存的对象本身
 */
public class RealmResults<E> extends ArrayList<E> {

    RealmResults(Collection<E> objects) {
        super(objects);
    }
}

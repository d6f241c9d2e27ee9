// Stand-in for Realm (io.realm.RealmQuery): Realm's native library can't load on a desktop JVM/Robolectric.
package io.realm;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * 按字段值筛选一个类的对象
 */
public class RealmQuery<E extends RealmObject> {
    private final RealmResults<E> results;

    RealmQuery(RealmResults<E> results) {
        this.results = results;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return in(fieldName, new String[]{value});
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        List<String> valueList = Arrays.asList(values);
        Iterator<E> iterator = results.iterator();
        while (iterator.hasNext()) {
            E object = iterator.next();
            if (!valueList.contains(Realm.get(Realm.field(object.getClass(), fieldName), object))) {
                iterator.remove();
            }
        }
        return this;
    }

    public E findFirst() {
        return results.isEmpty() ? null : results.get(0);
    }

    /**
     * Returns the list filtered so far as a fixed snapshot, whereas Realm's results update live
     * with the database.
     */
    public RealmResults<E> findAll() {
        return results;
    }
}

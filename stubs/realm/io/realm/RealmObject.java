// Stand-in for Realm (io.realm.RealmObject): Realm's native library can't load on a desktop JVM/Robolectric.
package io.realm;

/**
 * 模型的父类。库里存的就是这个对象本身，所以事务里调用它的 setter 就改了库里的数据。
 */
public abstract class RealmObject {
    //删除后不再有效，不写入文件
    private transient boolean deleted = false;

    public final boolean isValid() {
        return !deleted;
    }

    public final void deleteFromRealm() {
        deleted = true;
        Realm.remove(this);
    }
}

// Stand-in for Realm (io.realm.RealmList): Realm's native library can't load on a desktop JVM/Robolectric.
package io.realm;

import java.util.ArrayList;

/**
 * 模型里的对象列表。写入文件时，有主键的对象只写主键，读回时换成库里的同一个对象；
 * 没有主键的对象(轨迹点)整个存在列表里。
 */
public class RealmList<E> extends ArrayList<E> {

    /**
     * 从库里删除列表里的每个对象，然后清空列表
     */
    public void deleteAllFromRealm() {
        for (E e : this) {
            ((RealmObject) e).deleteFromRealm();
        }
        clear();
    }
}

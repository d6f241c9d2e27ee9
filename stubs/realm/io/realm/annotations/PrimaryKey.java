// Stand-in for Realm (io.realm.annotations.PrimaryKey): Realm's native library can't load on a desktop JVM/Robolectric.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 主键字段：同一个主键在库里只存一份
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}

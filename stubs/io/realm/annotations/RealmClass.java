// Stand-in for realm-android's io.realm.annotations.RealmClass: the served realm-android 10.x needs a
// Gradle bytecode transformer and device native libraries, so it can't load on this JVM. Here it is
// only a marker; any RealmObject subclass can be stored.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RealmClass {
}

// Stand-in for realm-android's io.realm.annotations.Index: the served realm-android 10.x needs a
// Gradle bytecode transformer and device native libraries, so it can't load on this JVM. Here it is
// only a marker; the in-memory store keeps no indexes.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Index {
}

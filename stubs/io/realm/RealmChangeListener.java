// Stand-in for realm-android's io.realm.RealmChangeListener: the served realm-android 10.x needs a
// Gradle bytecode transformer and device native libraries, so it can't load on this JVM. A Java
// interface, so Kotlin lambdas convert to it.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}

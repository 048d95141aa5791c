// Stand-in for realm-android's io.realm.Sort: the served realm-android 10.x needs a Gradle bytecode
// transformer and device native libraries, so it can't load on this JVM, and it no longer has the
// findAllSortedAsync(field, Sort) that takes it.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}

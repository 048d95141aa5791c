// Stand-in for realm-android's io.realm.RealmObject: the served realm-android 10.x needs a Gradle
// bytecode transformer and device native libraries, so it can't load on this JVM. Stored objects
// are the plain objects themselves, kept in Realm's in-memory store.
package io.realm;

public abstract class RealmObject {

    /** Removes this object from the store; only inside a transaction. */
    public final void deleteFromRealm() {
        Realm.remove(this);
    }
}

/*
 * Realm transaction that inserts the object as a new managed copy and puts that copy in the given
 * holder for the caller to read.
 */
package caldevex.sdk.controllers

import io.realm.Realm
import io.realm.RealmModel
import kotlin.jvm.internal.Ref

internal class CopyToRealmTransaction internal constructor(private val ref: Ref.ObjectRef<RealmModel>, internal val openRealm: Realm, internal val realmObject: RealmModel) : Realm.Transaction {
    override fun execute(realm: Realm) {
        this.ref.element = this.openRealm.copyToRealm(realmObject)
    }
}

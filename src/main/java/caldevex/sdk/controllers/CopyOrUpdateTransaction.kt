/*
 * Realm transaction that inserts the object, or updates the stored one sharing its primary key,
 * and puts the managed result in the given holder.
 */
package caldevex.sdk.controllers

import io.realm.Realm
import io.realm.RealmModel
import kotlin.jvm.internal.Ref

internal class CopyOrUpdateTransaction internal constructor(private val ref: Ref.ObjectRef<RealmModel>, internal val openRealm: Realm, internal val realmObject: RealmModel) : Realm.Transaction {
    override fun execute(realm: Realm) {
        this.ref.element = this.openRealm.copyToRealmOrUpdate(realmObject)
    }
}

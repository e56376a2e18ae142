/*
 * Wraps Realm access for the SDK: every Realm comes from one configuration, and the save helpers
 * run copy transactions and return unmanaged copies, or the input itself when the copy fails.
 * getRealm opens an instance that the caller must close with closeRealm, except that copyOrUpdate
 * closes the one it is given. The transaction classes hand their result back through a
 * Ref.ObjectRef holder that this object creates and reads.
 */
package caldevex.sdk.controllers

import android.content.Context
import com.orhanobut.logger.Logger
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmModel
import kotlin.jvm.internal.Ref
import caldevex.sdk.LocationSample
import caldevex.sdk.StoredWaypoint

internal object RealmManager {

    fun init(context: Context) {
        Realm.init(context)
    }

    /**
     * Compacts on roughly one launch in ten through RandomCompactCallback, and deletes the file
     * instead of migrating when the schema changes, so stored data is lost on a model change.
     */
    fun getConfiguration(): RealmConfiguration = RealmConfiguration.Builder()
            .name("predict-sdk-android.realm")
            .compactOnLaunch(RandomCompactCallback.instance)
            .deleteRealmIfMigrationNeeded()
            .modules(PIORealmModule())
            .build()

    /**
     * Opens its own Realm and closes it before returning an unmanaged copy of the result of
     * copyToRealm (or the passed object itself when that failed).
     */
    fun <T : RealmModel> saveObject(realmObject: T): T {
        val openRealm = getRealm()
        val storedObject = copyToRealm(openRealm, realmObject)
        // Identity means the copy failed and the input, still unmanaged, is returned; otherwise
        // copyFromRealm detaches the stored object before the Realm is closed.
        val unmanagedObject = if (storedObject === realmObject) storedObject else openRealm.copyFromRealm(storedObject)
        closeRealm(openRealm)
        return unmanagedObject
    }

    fun <T : RealmModel> copyToRealm(openRealm: Realm, realmObject: T): T {
        // The holder starts with the input, so a failed transaction leaves the caller with its own
        // object; the cast back to T is unchecked.
        val ref = Ref.ObjectRef<RealmModel>()
        ref.element = realmObject

        try {
            openRealm.executeTransaction(CopyToRealmTransaction(ref, openRealm, realmObject))
        } catch (e: Exception) {
            ref.element = realmObject
        }

        return ref.element as T
    }

    /**
     * Closes the given Realm in every case, including success, so the caller must not use it
     * afterwards; on success the result is an unmanaged copy of the stored object.
     */
    fun <T : RealmModel> copyOrUpdate(openRealm: Realm, realmObject: T): T {
        val ref = Ref.ObjectRef<RealmModel>()
        ref.element = realmObject

        try {
            openRealm.executeTransaction(CopyOrUpdateTransaction(ref, openRealm, realmObject))
            // The detached copy is taken before the finally block closes the Realm, because a
            // managed object can't be read once its Realm is closed.
            ref.element = openRealm.copyFromRealm(ref.element)
        } catch (e: Exception) {
            e.printStackTrace()
            ref.element = realmObject
        } finally {
            openRealm.close()
        }

        return ref.element as T
    }

    fun getRealm(): Realm = Realm.getInstance(getConfiguration())

    fun closeRealm(realm: Realm) {
        // Checking isClosed makes a second close, for example after copyOrUpdate has closed the
        // Realm, a no-op.
        if (!realm.isClosed) {
            realm.close()
        }
    }

    fun deleteAll() {
        val openRealm = getRealm()
        try {
            openRealm.beginTransaction()
            openRealm.deleteAll()
            openRealm.commitTransaction()
        } catch (e: Exception) {
        }
        closeRealm(openRealm)
    }

    fun saveLocation(openRealm: Realm, location: LocationSample): LocationSample {
        Logger.v("Location Saved: " + location.readLatitude() + " - " + location.readLongitude())
        return copyToRealm(openRealm, location)
    }

    fun saveWaypoint(openRealm: Realm, waypoint: StoredWaypoint): StoredWaypoint {
        Logger.v("Waypoint Saved: " + waypoint.readId() + " - " + waypoint.readLatitude() + " - " + waypoint.readLongitude())
        return copyToRealm(openRealm, waypoint)
    }

    private inline fun <reified T : RealmModel> findAllModels(): List<T> {
        val openRealm = getRealm()
        val unmanagedList = try {
            openRealm.copyFromRealm(openRealm.where(T::class.java).findAll())
        } catch (e: Exception) {
            ArrayList<T>()
        }

        closeRealm(openRealm)
        return unmanagedList
    }
}

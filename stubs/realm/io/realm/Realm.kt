// In-memory stand-in of the Realm library's members the SDK calls, because no served Realm build
// runs on a JVM. A Realm is a handle onto the one process-wide store (RealmStore); closing it
// closes only the handle.
package io.realm

import android.content.Context
import java.io.Closeable
import java.util.IdentityHashMap

class Realm private constructor(val configuration: RealmConfiguration) : Closeable {

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    @Volatile
    private var closed = false
    private var inTransaction = false

    val isClosed: Boolean get() = closed

    val isInTransaction: Boolean get() = inTransaction

    fun <E : RealmModel> where(clazz: Class<E>): RealmQuery<E> {
        checkOpen()
        configuration.checkInSchema(clazz)
        return RealmQuery(this, clazz)
    }

    /** Runs the block inside a write transaction; a throwing block ends the transaction and rethrows. */
    fun executeTransaction(transaction: Transaction) {
        beginTransaction()
        try {
            transaction.execute(this)
        } catch (e: Throwable) {
            inTransaction = false
            throw e
        }
        commitTransaction()
    }

    fun beginTransaction() {
        checkOpen()
        check(!inTransaction) { "The Realm is already in a write transaction" }
        inTransaction = true
    }

    fun commitTransaction() {
        checkOpen()
        check(inTransaction) { "Changing Realm data can only be done from inside a transaction." }
        inTransaction = false
    }

    /** Stores a copy of [realmObject] (and its links); a primary-key value already stored throws. */
    fun <E : RealmModel> copyToRealm(realmObject: E): E = write(realmObject, update = false)

    /** Stores a copy of [realmObject] (and its links), replacing rows with the same primary-key value. */
    fun <E : RealmModel> copyToRealmOrUpdate(realmObject: E): E = write(realmObject, update = true)

    /** An unmanaged copy of a stored object (and of the objects it links to). */
    @Suppress("UNCHECKED_CAST")
    fun <E : RealmModel> copyFromRealm(realmObject: E): E {
        checkOpen()
        return RealmStore.locked { RealmStore.detach(realmObject, IdentityHashMap()) as E }
    }

    /** Unmanaged copies of stored objects, in their order. */
    fun <E : RealmModel> copyFromRealm(realmObjects: Iterable<E>): MutableList<E> = realmObjects.mapTo(ArrayList()) { copyFromRealm(it) }

    fun deleteAll() {
        checkWritable()
        RealmStore.clear()
    }

    override fun close() {
        inTransaction = false
        closed = true
    }

    internal fun checkOpen() {
        check(!closed) { "This Realm instance has already been closed, making it unusable." }
    }

    private fun checkWritable() {
        checkOpen()
        check(inTransaction) { "Cannot modify managed objects outside of a write transaction." }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <E : RealmModel> write(realmObject: E, update: Boolean): E {
        checkWritable()
        return RealmStore.locked {
            val row = RealmStore.put(realmObject, update, configuration, IdentityHashMap())
            RealmStore.detach(row, IdentityHashMap()) as E
        }
    }

    companion object {
        @Volatile
        internal var initialized = false

        @JvmStatic
        fun init(context: Context) {
            initialized = true
        }

        @JvmStatic
        fun getInstance(configuration: RealmConfiguration): Realm = Realm(configuration)
    }
}

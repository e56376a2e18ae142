// In-memory stand-in of the Realm library's members the SDK calls, because no served Realm build
// runs on a JVM. Query results: a read-only list of copies of the matching rows.
package io.realm

class RealmResults<E> internal constructor(private val items: List<E>) : AbstractMutableList<E>() {
    override val size: Int get() = items.size

    override fun get(index: Int): E = items[index]

    override fun add(index: Int, element: E): Unit = throw UnsupportedOperationException("RealmResults cannot be changed")

    override fun removeAt(index: Int): E = throw UnsupportedOperationException("RealmResults cannot be changed")

    override fun set(index: Int, element: E): E = throw UnsupportedOperationException("RealmResults cannot be changed")
}

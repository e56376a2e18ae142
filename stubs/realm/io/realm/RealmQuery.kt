// In-memory stand-in of the Realm library's members the SDK calls, because no served Realm build
// runs on a JVM. A query over one model class's rows. Field names (dotted link paths included)
// are checked when a condition is added, so a name the model lacks throws IllegalArgumentException.
package io.realm

import java.lang.reflect.Field
import java.util.Date
import java.util.IdentityHashMap

class RealmQuery<E : RealmModel> internal constructor(private val realm: Realm, private val clazz: Class<E>) {

    // Conditions are ANDed; or() starts a new alternative, and a row matches when any alternative
    // holds (so AND binds tighter than OR, as in Realm).
    private val alternatives = mutableListOf(mutableListOf<(Any) -> Boolean>())
    private var orPending = false

    fun equalTo(fieldName: String, value: String?): RealmQuery<E> = equal(fieldName, value)
    fun equalTo(fieldName: String, value: Double?): RealmQuery<E> = equal(fieldName, value)

    /** Both ends are included. */
    fun between(fieldName: String, from: Date, to: Date): RealmQuery<E> = range(fieldName, from, to)

    fun isNull(fieldName: String): RealmQuery<E> {
        val path = RealmStore.resolve(clazz, fieldName)
        require(!path.last().type.isPrimitive) { "Field '$fieldName' of class '${clazz.simpleName}' is not nullable" }
        return add(path) { it == null }
    }

    fun or(): RealmQuery<E> {
        check(alternatives.last().isNotEmpty() && !orPending) { "Missing left-hand side of OR" }
        orPending = true
        return this
    }

    fun findAll(): RealmResults<E> = find(null, Sort.ASCENDING, Int.MAX_VALUE)

    /** Sorted by one field; nulls come first when ascending. */
    fun findAllSorted(fieldName: String, sortOrder: Sort = Sort.ASCENDING): RealmResults<E> = find(fieldName, sortOrder, Int.MAX_VALUE)

    fun findFirst(): E? = find(null, Sort.ASCENDING, 1).firstOrNull()

    private fun equal(fieldName: String, value: Any?): RealmQuery<E> {
        val path = typedPath(fieldName, value)
        return add(path) { stored ->
            if (stored == null || value == null) stored == value else RealmStore.compare(stored, value) == 0
        }
    }

    private fun range(fieldName: String, from: Any, to: Any): RealmQuery<E> {
        val path = typedPath(fieldName, from)
        return add(path) { stored -> stored != null && RealmStore.compare(stored, from) >= 0 && RealmStore.compare(stored, to) <= 0 }
    }

    /** Resolves the path and checks that [value] is of the kind the field holds. */
    private fun typedPath(fieldName: String, value: Any?): List<Field> {
        val path = RealmStore.resolve(clazz, fieldName)
        val fieldKind = RealmStore.kindOf(path.last().type)
        if (value != null) {
            val valueKind = RealmStore.kindOf(value.javaClass)
            require(fieldKind == valueKind) {
                "Field '$fieldName' of class '${clazz.simpleName}' holds $fieldKind values, not $valueKind"
            }
        }
        return path
    }

    private fun add(path: List<Field>, test: (Any?) -> Boolean): RealmQuery<E> {
        if (orPending) {
            alternatives.add(mutableListOf())
            orPending = false
        }
        alternatives.last().add { row -> test(RealmStore.valueAt(row, path)) }
        return this
    }

    private fun find(sortField: String?, order: Sort, limit: Int): RealmResults<E> {
        realm.checkOpen()
        check(!orPending) { "Missing right-hand side of OR" }
        val sortPath = sortField?.let { field ->
            RealmStore.resolve(clazz, field).also {
                require(RealmStore.kindOf(it.last().type) != "link") { "Cannot sort on link field '$field' of class '${clazz.simpleName}'" }
            }
        }
        return RealmStore.locked {
            var rows = RealmStore.rows(clazz).filter { row -> alternatives.any { conditions -> conditions.all { it(row) } } }
            if (sortPath != null) {
                val ascending = Comparator<Any> { a, b ->
                    val x = RealmStore.valueAt(a, sortPath)
                    val y = RealmStore.valueAt(b, sortPath)
                    when {
                        x == null && y == null -> 0
                        x == null -> -1
                        y == null -> 1
                        else -> RealmStore.compare(x, y)
                    }
                }
                rows = rows.sortedWith(if (order == Sort.DESCENDING) ascending.reversed() else ascending)
            }
            val done = IdentityHashMap<Any, Any>()
            RealmResults(rows.take(limit).map { clazz.cast(RealmStore.detach(it, done)) })
        }
    }
}

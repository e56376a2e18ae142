// In-memory stand-in of the Realm library's members the SDK calls, because no served Realm build
// runs on a JVM. The process-wide store behind every Realm handle: one table of rows per model
// class, read and written by reflection on the models' stored fields, guarded by one lock.
package io.realm

import io.realm.annotations.Ignore
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Modifier
import java.util.Date
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal object RealmStore {

    /** The stored fields of one model class by name, and its primary key if it has one. */
    class Schema(val fields: Map<String, Field>, val primaryKey: Field?)

    private val schemas = ConcurrentHashMap<Class<*>, Schema>()

    // Reentrant: a model constructor run while copying may itself open a Realm and query.
    private val lock = ReentrantLock()

    // Rows are the store's own instances of the model classes; callers only ever get copies.
    private val tables = HashMap<Class<*>, MutableList<Any>>()

    fun <T> locked(block: () -> T): T = lock.withLock(block)

    fun rows(type: Class<*>): List<Any> = locked { tables[type]?.toList().orEmpty() }

    fun clear() = locked { tables.clear() }

    fun schema(type: Class<*>): Schema = schemas.getOrPut(type) {
        val fields = LinkedHashMap<String, Field>()
        var current: Class<*>? = type
        while (current != null && current != RealmObject::class.java && current != Any::class.java) {
            for (field in current.declaredFields) {
                val skipped = Modifier.isStatic(field.modifiers) || Modifier.isTransient(field.modifiers) ||
                    field.isSynthetic || '$' in field.name ||
                    field.isAnnotationPresent(Ignore::class.java) || field.isAnnotationPresent(LinkingObjects::class.java)
                if (!skipped && field.name !in fields) {
                    field.isAccessible = true
                    fields[field.name] = field
                }
            }
            current = current.superclass
        }
        Schema(fields, fields.values.firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) })
    }

    /** The fields along a dotted path such as "movementEvent.id"; every segment but the last must be a link. */
    fun resolve(type: Class<*>, path: String): List<Field> {
        var owner = type
        val names = path.split('.')
        return names.mapIndexed { index, name ->
            val field = schema(owner).fields[name]
                ?: throw IllegalArgumentException("Invalid field name: '$name' is not a field of class '${owner.simpleName}' (query path '$path')")
            if (index < names.lastIndex) {
                require(RealmModel::class.java.isAssignableFrom(field.type)) {
                    "Invalid field name: '$name' in class '${owner.simpleName}' is a ${field.type.simpleName}, not a link, so '$path' cannot follow it"
                }
                owner = field.type
            }
            field
        }
    }

    /** The value at the end of the path; a null link on the way gives null. */
    fun valueAt(row: Any, path: List<Field>): Any? = path.fold(row as Any?) { owner, field -> owner?.let { field.get(it) } }

    /** The kind of value a field holds, the way Realm groups them (all integer widths are one kind). */
    fun kindOf(type: Class<*>): String = when {
        type in integerTypes -> "integer"
        type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> "double"
        type == Float::class.javaPrimitiveType || type == Float::class.javaObjectType -> "float"
        type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> "boolean"
        type == String::class.java -> "string"
        Date::class.java.isAssignableFrom(type) -> "date"
        RealmModel::class.java.isAssignableFrom(type) -> "link"
        else -> type.simpleName
    }

    private val integerTypes = listOf(Int::class, Long::class, Short::class, Byte::class)
        .flatMap { listOf(it.javaPrimitiveType, it.javaObjectType) }.toSet()

    /** Compares two non-null stored values of one kind; integer widths and float widths compare with each other. */
    @Suppress("UNCHECKED_CAST")
    fun compare(a: Any, b: Any): Int = when {
        a is Number && b is Number && (a is Double || a is Float || b is Double || b is Float) -> a.toDouble().compareTo(b.toDouble())
        a is Number && b is Number -> a.toLong().compareTo(b.toLong())
        else -> (a as Comparable<Any>).compareTo(b)
    }

    /**
     * Stores a copy of [model] and of the models it links to, each in its own class's table. A
     * primary-key value already stored is replaced in place when [update] is set (so links to that
     * row see the change) and is refused otherwise. Call inside [locked].
     */
    fun put(model: Any, update: Boolean, configuration: RealmConfiguration, done: IdentityHashMap<Any, Any>): Any {
        done[model]?.let { return it }
        val type = model.javaClass
        configuration.checkInSchema(type)
        val schema = schema(type)
        val table = tables.getOrPut(type) { mutableListOf() }
        val key = schema.primaryKey?.get(model)
        val existing = schema.primaryKey?.let { pk -> table.firstOrNull { pk.get(it) == key } }
        require(existing == null || update) {
            "Primary key value already exists: '$key' ('${schema.primaryKey?.name}' of class '${type.simpleName}')"
        }
        val row = existing ?: newInstance(type)
        done[model] = row
        for (field in schema.fields.values) {
            field.set(row, copyValue(field.get(model)) { put(it, update, configuration, done) })
        }
        if (existing == null) table.add(row)
        return row
    }

    /** A copy of a stored row and of the rows it links to, sharing nothing with the store. */
    fun detach(row: Any, done: IdentityHashMap<Any, Any>): Any {
        done[row]?.let { return it }
        val copy = newInstance(row.javaClass)
        done[row] = copy
        for (field in schema(row.javaClass).fields.values) {
            field.set(copy, copyValue(field.get(row)) { detach(it, done) })
        }
        return copy
    }

    private fun copyValue(value: Any?, link: (Any) -> Any): Any? = when (value) {
        is RealmModel -> link(value)
        is Date -> Date(value.time)
        else -> value
    }

    private fun newInstance(type: Class<*>): Any {
        val constructor = try {
            type.getDeclaredConstructor()
        } catch (e: NoSuchMethodException) {
            throw IllegalArgumentException("Class '${type.simpleName}' must have a constructor with no arguments", e)
        }
        constructor.isAccessible = true
        try {
            return constructor.newInstance()
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }
}

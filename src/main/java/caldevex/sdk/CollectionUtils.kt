/*
 * Generic helpers for lists and maps: joining lists of maps, merging maps, splitting an iterable
 * into fixed-size chunks, taking a tail, and falling back to a default when a value is null.
 */
package caldevex.sdk

import io.realm.RealmModel
import io.realm.RealmResults

object CollectionUtils {

    private inline fun <reified T> toObjectArray(list: List<T>): Array<T> {
        return list.toTypedArray()
    }

    /**
     * Keeps input order and duplicates; with no arguments the result is empty.
     */
    fun <K, V> concatLists(vararg list: List<Map<K, V>>): ArrayList<Map<K, V>> {
        val result = ArrayList<Map<K, V>>()
        for (i in list.indices)
            result.addAll(list[i])
        return result
    }

    /**
     * Later maps win on a shared key. Null values are skipped, so they never erase a value taken
     * from an earlier map.
     */
    fun <K, V> mergeMaps(vararg maps: Map<K, V>): HashMap<K, V> {
        val result = HashMap<K, V>()
        for (i in maps.indices) {
            for (key in maps[i].keys) {
                val value = maps[i][key]
                if (value != null) {
                    result[key] = value
                }
            }
        }
        return result
    }
}

/**
 * block runs only when the receiver is null.
 */
inline fun <T : Any> T?.orDefault(block: () -> T): T = this ?: block()

/**
 * A new chunk starts at every index divisible by size, so five elements with size 2 give
 * [[a,b],[c,d],[e]]. size must be positive, and empty input gives an empty list.
 */
fun <T> Iterable<T>.chunks(size: Int = 1): ArrayList<ArrayList<T>> {
    val result = ArrayList<ArrayList<T>>()
    forEachIndexed { index, element ->
        if (index % size == 0) {
            result.add(ArrayList<T>())
        }
        result.last().add(element)
    }
    return result
}

/**
 * Returns a new list of the last size elements. When the list is shorter than size it returns the
 * receiver itself, and for null it returns a new empty list.
 */
private fun <T> ArrayList<T>?.takeLast(size: Int): ArrayList<T> {
    return if (this == null) {
        ArrayList();
    } else {
        if (this.size >= size) {
            try {
                val result = ArrayList<T>()
                // For size 3 and a list of 5 elements, this copies indices 2 to 4.
                for (index in this.size - size..this.size - 1) {
                    result.add(this[index])
                }

                result
            } catch (ex: Exception) {
                ex.printStackTrace()
                this
            }
        } else {
            this
        }
    }
}

/**
 * Like putAll, but null values in map are skipped, so existing entries under those keys stay.
 */
fun <K, V> HashMap<K, V>.putAllNonNull(map: HashMap<K, V>) {
    for (k in map.keys) {
        val v = map[k]
        if (v != null) {
            this[k] = v
        }
    }
}

private inline fun <reified T : RealmModel> RealmResults<T>.toRealmArray() = Array(size, { get(it) })
private inline fun <reified T> List<T>.toObjectArray(): Array<T> = toTypedArray()

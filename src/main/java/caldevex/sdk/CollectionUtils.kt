package caldevex.sdk

object CollectionUtils {

    private inline fun <reified T> toObjectArray(list: List<T>): Array<T> {
        return list.toTypedArray()
    }

    /**
     * Flattens the lists into one, keeping their order and any duplicates.
     */
    fun <K, V> concatLists(vararg list: List<Map<K, V>>): ArrayList<Map<K, V>> {
        val result = ArrayList<Map<K, V>>()
        for (i in list.indices)
            result.addAll(list[i])
        return result
    }

    /**
     * Later maps win for a shared key; null values are skipped, so they never erase an earlier
     * value.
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

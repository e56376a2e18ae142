// In-memory stand-in of the Realm library's members the SDK calls, because no served Realm build
// runs on a JVM. The small types: the model marker, the model base class, the sort order and the
// compaction callback.
package io.realm

/** Marks a class whose objects the store can hold. */
interface RealmModel

/** Base class of the SDK's models. */
abstract class RealmObject : RealmModel

enum class Sort { ASCENDING, DESCENDING }

/** Asked whether to compact the file on first open; the in-memory store has no file, so it is never asked. */
fun interface CompactOnLaunchCallback {
    fun shouldCompact(totalBytes: Long, usedBytes: Long): Boolean
}

/*
 * Compaction policy for Realm launches that ignores the file sizes and says yes on about one call
 * in ten, at random.
 */
package caldevex.sdk.controllers

import io.realm.CompactOnLaunchCallback
import java.util.Random

internal class RandomCompactCallback private constructor() : CompactOnLaunchCallback {

    override fun shouldCompact(totalBytes: Long, usedBytes: Long): Boolean {
        return Random().nextInt(10) == 0
    }

    companion object {
        val instance = RandomCompactCallback()
    }
}

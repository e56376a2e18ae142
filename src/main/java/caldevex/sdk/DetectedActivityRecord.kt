/*
 * Persists one detected activity, with its confidence and time, as a Realm object. Every
 * constructor sends its arguments through update. Two records count as equal when their activity
 * names match ignoring case and their confidences match, whatever their ids or timestamps.
 */
package caldevex.sdk

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import java.util.Date
import java.util.UUID

@RealmClass
open class DetectedActivityRecord(
    id: String = UUID.randomUUID().toString(),
    detectedActivity: String = "",
    confidence: Int = 0,
    timestamp: Date = Date()
) : RealmObject() {

    @PrimaryKey
    var id = ""
    var detectedActivity = ""
    var confidence = 0
    var timestamp: Date = Date()

    /**
     * This runs after the property initializers above, so the values passed to update replace the
     * field defaults.
     */
    init {
        update(id, detectedActivity, confidence, timestamp)
    }

    /**
     * The model's activityType becomes detectedActivity.
     */
    constructor(model: ActivityRecord) : this(model.id, model.activityType, model.confidence, model.timestamp)

    fun update(id: String, detectedActivity: String = "", confidence: Int = 0, timestamp: Date = Date()) {
        this.id = id
        this.detectedActivity = detectedActivity
        this.confidence = confidence
        this.timestamp = timestamp
    }

    override fun equals(other: Any?): Boolean {
        // For example, "Walking" at 80 equals "walking" at 80, even with different ids. Anything
        // that is not a DetectedActivityRecord compares against null, which gives false.
        return detectedActivity.equals((other as? DetectedActivityRecord)?.detectedActivity, true) && confidence == (other as? DetectedActivityRecord)?.confidence
    }

    override fun hashCode(): Int {
        // Lowercasing keeps the hash in line with the case-insensitive equals.
        return 31 * detectedActivity.lowercase().hashCode() + confidence
    }
}

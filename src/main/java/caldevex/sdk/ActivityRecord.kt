/*
 * Holds one detected activity, built from a live recognition result or copied from a stored
 * DetectedActivityRecord.
 */
package caldevex.sdk

import com.google.android.gms.location.ActivityRecognitionResult
import java.util.Date
import java.util.UUID

class ActivityRecord {
    var id: String = ""
    var activityType: String = ""
    var confidence: Int = 0
    var timestamp: Date = Date()

    /**
     * Keeps only the most probable activity and stamps a new random id and the current time.
     */
    constructor(result: ActivityRecognitionResult) {
        id = UUID.randomUUID().toString()
        activityType = result.mostProbableActivity.toActivityName()
        confidence = result.mostProbableActivity.confidence
        timestamp = Date()
    }

    constructor(result: DetectedActivityRecord) {
        id = result.id
        activityType = result.detectedActivity
        confidence = result.confidence
        timestamp = result.timestamp
    }
}

/*
 * Passes activity recognition results whose most probable activity has a confidence above 69, so
 * 70 passes and 69 does not.
 */
package caldevex.sdk

import com.google.android.gms.location.ActivityRecognitionResult
import io.reactivex.functions.Predicate

object HighConfidenceFilter : Predicate<ActivityRecognitionResult> {
    override fun test(t: ActivityRecognitionResult): Boolean {
        return t.mostProbableActivity.confidence > 69
    }

}

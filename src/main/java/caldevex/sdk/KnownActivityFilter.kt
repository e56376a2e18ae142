package caldevex.sdk

import com.google.android.gms.location.ActivityRecognitionResult
import io.reactivex.functions.Predicate

/**
 * Drops results whose most probable activity ActivityClassifier does not accept.
 */
object KnownActivityFilter : Predicate<ActivityRecognitionResult> {
    override fun test(result: ActivityRecognitionResult): Boolean {
        return ActivityClassifier.isKnown(result.mostProbableActivity)
    }

}

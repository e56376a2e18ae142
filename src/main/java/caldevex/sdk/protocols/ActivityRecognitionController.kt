/*
 * Describes a source that exposes ActivityRecognitionResult values as an Observable and receives
 * them through onActivityResult. It offers start and stop, plus calls that request or remove
 * detection updates at a given interval for a PendingIntent.
 */
package caldevex.sdk.protocols

import android.app.PendingIntent
import android.content.Context
import com.google.android.gms.location.ActivityRecognitionResult
import io.reactivex.Observable

interface ActivityRecognitionController {

    val activityObservable: Observable<ActivityRecognitionResult>

    val pendingIntent: PendingIntent

    fun initialize(context: Context)

    fun start()

    fun stop()

    fun onActivityResult(activityRecognitionResult: ActivityRecognitionResult)

    fun requestActivityUpdates(detectionIntervalMillis: Long, activityRecognitionIntent: PendingIntent)

    fun removeActivityUpdates(pendingIntent: PendingIntent)
}

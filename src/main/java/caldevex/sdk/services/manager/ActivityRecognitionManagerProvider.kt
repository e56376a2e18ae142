/*
 * Turns Google Play activity recognition updates into an Rx stream. After initialize stores the
 * context, start asks a lazily built ActivityRecognitionClient to send updates, at the stored
 * preference interval, to a PendingIntent aimed at ActivityRecognitionService. That service hands
 * each result back through AppService to onActivityResult, which pushes it into the delegate's
 * subject for activityObservable subscribers. stop removes the updates using a matching
 * PendingIntent.
 */
package caldevex.sdk.services.manager

import android.app.IntentService
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.ActivityRecognitionClient
import com.google.android.gms.location.ActivityRecognitionResult
import com.jakewharton.rx.ReplayingShare
import com.orhanobut.logger.Logger
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.atomic.AtomicInteger
import caldevex.sdk.LocationResolution
import caldevex.sdk.PreferenceStore
import caldevex.sdk.protocols.ActivityRecognitionController
import caldevex.sdk.services.AppService

class ActivityRecognitionManagerProvider : ActivityRecognitionController {

    private lateinit  var context: Context



    private val delegateProxy = ActivityRecognitionDelegate()

    /**
     * Built on first use from the context held at that moment, so it must not be touched before
     * initialize; later calls to initialize do not rebuild it.
     */
    private val actvityRecognitionClient: ActivityRecognitionClient by lazy { ActivityRecognitionClient(this.context) }

    override fun initialize(context: Context) {
        logStartup()
        this.context = context
    }


    fun shutdown() {
        stop()
    }

    override fun start() {
        startReceiver()
    }

    override fun stop() {
        Logger.v("Stop AR Manager")
        stopReceiver()
    }

    override fun onActivityResult(result: ActivityRecognitionResult) {
        delegateProxy.publish(result)
    }


    /**
     * Each read builds a new ReplayingShare, which shares one subscription to the subject and
     * hands the last result it saw to anyone who subscribes later.
     */
    override val activityObservable: Observable<ActivityRecognitionResult>
        get() = delegateProxy.asObservable()
            .compose(ReplayingShare.instance<ActivityRecognitionResult>())



    inner class ActivityRecognitionDelegate {

        // Keeps no history, so a result published before a subscription is lost to it. Being a
        // val, it stays ended after fail or complete and drops later results.
        private val activityRecognitionSubject = PublishSubject.create<ActivityRecognitionResult>()

        fun asObservable(): Observable<ActivityRecognitionResult> {
            return activityRecognitionSubject
        }

        fun publish(result: ActivityRecognitionResult) {
            Logger.v(""+result.mostProbableActivity)
            activityRecognitionSubject.onNext(result)
        }

        fun fail(error: Throwable) {
            activityRecognitionSubject.onError(error)
        }

        fun publishAll(results: Array<ActivityRecognitionResult>) {
            for (result in results) {
                activityRecognitionSubject.onNext(result)
            }
        }

        fun complete() {
            activityRecognitionSubject.onComplete()
        }
    }



    private val counter = AtomicInteger(0)

    private fun reportError(error: LocationResolution) {
        delegateProxy.fail(error)
    }

    private fun resetDelegate() {
        delegateProxy.complete()
        counter.set(0)
    }

    private fun startReceiver() {
        Logger.v("Starting AR receiver")

        requestActivityUpdates(PreferenceStore.activityRecognitionDelay, pendingIntent)
    }

    private fun stopReceiver() {
        removeActivityUpdates(pendingIntent)
    }

    private fun resume() {
        startReceiver()
    }

    /**
     * A new object on each read, but the fixed request code and the same target Intent make every
     * copy match, so stop removes exactly the updates that start requested.
     */
    override val pendingIntent: PendingIntent
        get() = PendingIntent.getService(
            this.context,
            77,
            Intent(this.context, ActivityRecognitionService::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT
        )

    override fun requestActivityUpdates(detectionIntervalMillis: Long, pendingIntent: PendingIntent) {
        actvityRecognitionClient.requestActivityUpdates(detectionIntervalMillis, pendingIntent)
    }

    override fun removeActivityUpdates(pendingIntent: PendingIntent) {
        actvityRecognitionClient.removeActivityUpdates(pendingIntent)
    }


    /**
     * Nested rather than inner and created by the system, so it has no outer instance and reaches
     * the provider through AppService. onHandleIntent runs on the IntentService worker thread, so
     * subscribers get results on that thread.
     */
    class ActivityRecognitionService : IntentService("ActivityRecognitionIntentService") {

        override fun onHandleIntent(intent: Intent?) {
            if (ActivityRecognitionResult.hasResult(intent)) {
                val result = ActivityRecognitionResult.extractResult(intent)
                result?.let {
                    AppService.locationService.activityRecognitionProvider.onActivityResult(it)
                }
            }
        }
    }

    fun logStartup() {
        Logger.i("")
    }

    fun logShutdown() {
        Logger.i("")
    }
}

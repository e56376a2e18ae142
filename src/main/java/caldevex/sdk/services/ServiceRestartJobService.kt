/*
 * A JobService that handles two job ids. The restart job re-authenticates the licence and applies
 * the returned configuration: the activity and location settings, and battery reporting
 * scheduling. It also records the check time and updates the kill switch state. The battery job
 * collects battery stats and posts them as an event. Each job's asynchronous work ends through a
 * JobCallback that calls jobFinished.
 */
package caldevex.sdk.services

import android.annotation.TargetApi
import android.app.job.JobParameters
import android.app.job.JobService

import com.google.gson.JsonObject
import com.orhanobut.hawk.Hawk
import com.orhanobut.logger.Logger

import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.Date


import caldevex.sdk.ApiService
import caldevex.sdk.AppConstants
import caldevex.sdk.AlarmScheduler
import caldevex.sdk.BatteryScheduler
import caldevex.sdk.BatteryStats
import caldevex.sdk.DefaultEventSink
import caldevex.sdk.NetworkModule
import caldevex.sdk.PreferenceStore

class ServiceRestartJobService: JobService() {

    @TargetApi(21)
    override fun onStartJob(params: JobParameters): Boolean {
        // A job id that matches neither branch starts no work.
        if(params.jobId == BatteryScheduler.SERVICE_RESTART_JOB_ID) {
            Logger.v("Start LICENCE_CHECK_JOB_ID job")
            checkLicence(object: JobCallback {
                override fun onFinished(finished: Boolean) {
                    // Every caller passes true, so needsReschedule is always false once the work
                    // ends.
                    this@ServiceRestartJobService.jobFinished(params, !finished)
                }
            })
        } else if(params.jobId == BatteryScheduler.BATTERY_JOB_ID) {
            Logger.v("Start BATTERY_LEVEL_REPORTING_JOB_ID job")
            reportBatteryLevel(object: JobCallback {
                override fun onFinished(finished: Boolean) {
                    this@ServiceRestartJobService.jobFinished(params, !finished)
                }
            })
        }

        // Returning true keeps the job running until jobFinished is called from the callback.
        return true
    }

    @TargetApi(21)
    override fun onStopJob(params: JobParameters): Boolean {
        if(params.jobId == BatteryScheduler.SERVICE_RESTART_JOB_ID) {
            Logger.v("Stop LICENCE_CHECK_JOB_ID job")
        } else {
            Logger.v("Stop BATTERY_LEVEL_REPORTING_JOB_ID job")
        }

        // Returning true asks the system to reschedule a job that is stopped before it finishes.
        return true
    }

    private fun checkLicence(callback: JobCallback) {
        // The licence request is subscribed on the computation scheduler, which keeps it off the
        // thread that runs onStartJob.
        Observable.create<Any> { emitter ->
            NetworkModule.provider.authenticateLicense(DefaultEventSink().getDeviceDataJson()).subscribe({ response ->
                val responseJson = response.asJsonObject
                // an unsuccessful licence check turns the kill switch on
                val killSwitchEnabled = !responseJson["success"].asBoolean
                try {
                    with(PreferenceStore) {
                        val configJson = responseJson.getAsJsonObject("configuration")
                        val activityRecognitionDelay = configJson["activity_recognition_delay"].asLong
                        val locationUpdateFrequency = configJson["location_update_frequency"].asLong
                        PreferenceStore.activityRecognitionDelay = activityRecognitionDelay
                        PreferenceStore.locationUpdateFrequency = locationUpdateFrequency

                        val batteryReportingEnabled = configJson["battery_level_reporting_enabled"].asLong
                        val batteryReportingInterval = configJson["battery_level_reporting_interval"].asLong
                        // Reporting is scheduled only when the flag is exactly 1; any other number
                        // cancels it.
                        if(batteryReportingEnabled == 1L) {
                            // The job is scheduled again only when the interval has changed or no
                            // battery job exists, so an unchanged job keeps its timer.
                            if(PreferenceStore.batteryReportingInterval != batteryReportingInterval || !AlarmScheduler.isBatteryJobScheduled()) {
                                AlarmScheduler.scheduleBatteryReporting(this@ServiceRestartJobService, batteryReportingInterval)
                            }
                        } else {
                            AlarmScheduler.cancelBatteryReporting(this@ServiceRestartJobService)
                        }
                    }
                } catch (e: RuntimeException) {
                    // A missing configuration or key reads as null, and a value of another kind throws;
                    // Gson reports both as runtime exceptions.
                    e.printStackTrace()
                }

                // This runs even when reading the configuration failed, because that exception is
                // caught above.
                Hawk.put(AppConstants.LAST_LICENSE_CHECK_KEY, Date())

                Logger.v("licence auth Kill switch checks")

                // With the key absent and the kill switch on, the key is written and sync resumes.
                // With the key present and the switch on, only the timestamp is refreshed. With
                // the key present and the switch off, the key is removed and sync resumes.
                if(Hawk.contains(AppConstants.KILL_SWITCH_SINCE_KEY)) {
                    if(killSwitchEnabled) {
                        Hawk.put(AppConstants.KILL_SWITCH_SINCE_KEY, Date())
                    } else {
                        Hawk.delete(AppConstants.KILL_SWITCH_SINCE_KEY)
                        AppService.resumeSync(this@ServiceRestartJobService)
                    }
                } else {
                    if(killSwitchEnabled) {
                        Hawk.put(AppConstants.KILL_SWITCH_SINCE_KEY, Date())
                        AppService.resumeSync(this@ServiceRestartJobService)
                    } else {
                        Hawk.delete(AppConstants.KILL_SWITCH_SINCE_KEY)
                    }
                }

                Logger.v("licence check sync success $emitter")

                // Success and failure both report true, so the job ends in either case.
                callback.onFinished(true)
            }, {
                Logger.v("licence check sync failure $it")
                callback.onFinished(true)
            })
        }
            .subscribeOn(Schedulers.computation())
            .subscribe()
    }

    private fun reportBatteryLevel(callback: JobCallback) {
        // start battery reporting
        val api = NetworkModule.provider
        // Observable.just reads the battery stats at once on the calling thread, and subscribeOn
        // moves only the consumer to the computation scheduler.
        Observable.just(BatteryScheduler.collectBatteryInfo(this@ServiceRestartJobService))
            .subscribeOn(Schedulers.computation())
            .subscribe(BatteryReportingConsumer(api, callback))
    }

    /**
     * Posts the stats and ends the job through the callback, whether the post succeeds or fails.
     */
    private class BatteryReportingConsumer(private val api: ApiService, private val callback: JobCallback) : Consumer<BatteryStats> {
        override fun accept(it: BatteryStats) {
            api.postEvents(DefaultEventSink().sendJson(it.toJsonElement().asJsonObject) as JsonObject).subscribe({
                Logger.v("battery reporting success " + it)
                callback.onFinished(true)
            }, {
                Logger.v("battery reporting error => $it")
                callback.onFinished(true)
            })
        }
    }

    interface JobCallback {
        fun onFinished(finished: Boolean)
    }
}

/*
 * Runs each intent on the IntentService worker thread and dispatches by action. The arrival alarm
 * action fires the shared arrival alarm held by AppService. The battery status action collects
 * battery stats and posts them as an event. Any other action is only logged.
 */
package caldevex.sdk.services

import android.app.IntentService
import android.content.Intent

import com.google.gson.JsonObject
import com.orhanobut.logger.Logger

import caldevex.sdk.AppConstants
import caldevex.sdk.BatteryScheduler
import caldevex.sdk.DefaultEventSink
import caldevex.sdk.NetworkModule

class AlarmIntentService: IntentService("AlarmPendingService") {

    override fun onHandleIntent(intent: Intent) {
        Logger.v(intent.action)
        when(intent.action) {
            AppConstants.ARRIVAL_ALARM_ACTION -> {
                AppService.arrivalAlarm.startAlarm()
            }
            AppConstants.BATTERY_STATUS_ACTION -> {
                reportBatteryStatus(intent)
            }
        }
    }

    private fun reportBatteryStatus(intent: Intent) {
        val stats = BatteryScheduler.collectBatteryInfo(this)
        // The post's outcome is only logged, and a failure is not retried here.
        NetworkModule.provider.postEvents(DefaultEventSink().sendJson(stats.toJsonElement().asJsonObject) as JsonObject)
            .subscribe({
                Logger.v("battery reporting success " + it)
            }, {
                Logger.v("battery reporting error => $it")
            })
    }

}

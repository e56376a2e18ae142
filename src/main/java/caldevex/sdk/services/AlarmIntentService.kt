package caldevex.sdk.services

import android.app.IntentService
import android.content.Intent

import com.google.gson.JsonObject
import com.orhanobut.logger.Logger

import caldevex.sdk.BatteryScheduler
import caldevex.sdk.DefaultEventSink
import caldevex.sdk.NetworkModule

class AlarmIntentService: IntentService("AlarmPendingService") {

    override fun onHandleIntent(intent: Intent) {
        Logger.v(intent.action)
        // Actions must match exactly, trailing dot included; any other action is only logged.
        when(intent.action) {
            "ACTION_ARRIVAL_ALARM." -> {
                AppService.arrivalAlarm.startAlarm()
            }
            "ACTION_TRANSMIT_BATTERY_STATUS." -> {
                reportBatteryStatus(intent)
            }
        }
    }

    private fun reportBatteryStatus(intent: Intent) {
        val stats = BatteryScheduler.collectBatteryInfo(this)
        // The result is only logged; a failed post is not retried here.
        NetworkModule.provider.postEvents(DefaultEventSink().sendJson(stats.toJsonElement().asJsonObject) as JsonObject)
            .subscribe({
                Logger.v("battery reporting success " + it)
            }, {
                Logger.v("battery reporting error => $it")
            })
    }

}

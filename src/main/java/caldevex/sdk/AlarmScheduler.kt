/*
 * Schedules, cancels and checks the periodic battery report. On Lollipop and later the work goes
 * to BatteryScheduler's JobScheduler job. On older releases a repeating AlarmManager alarm starts
 * AlarmIntentService with BATTERY_STATUS_ACTION. Scheduling first stores the interval and resets
 * the stored start level, so the next collection records a new baseline. Both the cancel and the
 * alarm paths rebuild the same PendingIntent, and that is how cancel finds the alarm that is
 * already set.
 */
package caldevex.sdk

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.os.Build

import caldevex.sdk.services.AlarmIntentService
import caldevex.sdk.services.AppService

object AlarmScheduler {
    fun cancelBatteryReporting(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryScheduler.cancelBatteryReportingJob(context)
        } else {
            try {
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                alarmManager.cancel(createBatteryPendingIntent(context))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * interval is in seconds: the job path converts it with TimeUnit and the alarm path multiplies
     * it by 1000, so 3600 gives a period of 3,600,000 ms.
     */
    fun scheduleBatteryReporting(context: Context, interval: Long) {
        PreferenceStore.batteryReportingInterval = interval
        // A negative start level tells BatteryScheduler.collectBatteryInfo to record a fresh start
        // time and level instead of filling in a report.
        PreferenceStore.batteryStartLevel = -1F
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryScheduler.scheduleBatteryReportingJob(context, interval)
        } else {
            // Cancelling first removes any alarm already set with the same PendingIntent before
            // the new repeating one is set.
            cancelBatteryReporting(context)
            scheduleRepeatingAlarm(context, interval)
        }
    }

    fun isBatteryJobScheduled(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val scheduler = AppService.context
                .getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            return scheduler.allPendingJobs.any { job -> job.id == BatteryScheduler.BATTERY_JOB_ID }
        }
        // Below Lollipop there is no job to look up, so this reports true without asking
        // AlarmManager.
        return true
    }

    /**
     * AlarmManager.cancel matches by PendingIntent equality: same service component, same action
     * and request code. Changing any of these would leave alarms set earlier uncancellable.
     * FLAG_UPDATE_CURRENT reuses a matching PendingIntent and only replaces its extras.
     */
    private fun createBatteryPendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, AlarmIntentService::class.java)
        intent.action = AppConstants.BATTERY_STATUS_ACTION
        // 343 is the request code of the battery status alarm
        return PendingIntent.getService(
                context,
                343,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    fun scheduleRepeatingAlarm(context: Context, interval: Long) {
        try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The first delivery is due immediately and later ones follow every interval seconds;
            // RTC_WAKEUP wakes the device for them.
            alarmManager.setRepeating(
                    AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                    1000 * interval, createBatteryPendingIntent(context))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

/*
 * Runs battery-related background work: two periodic JobScheduler jobs, an exact one-shot alarm
 * helper, a battery capacity estimate and the battery report itself. Both jobs target
 * ServiceRestartJobService and differ only in their ids and settings. Each report runs over an
 * interval whose start level and start time are kept in PreferenceStore. AlarmScheduler resets
 * that state when reporting is scheduled. collectBatteryInfo then sets it on its first call and
 * moves it forward on each later call, so each report covers the time since the previous one.
 * Capacity comes from the charge counter where possible, and otherwise from the platform power
 * profile through reflection.
 */
package caldevex.sdk

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.support.annotation.RequiresApi

import com.orhanobut.logger.Logger

import java.util.concurrent.TimeUnit

import caldevex.sdk.services.AppService
import caldevex.sdk.services.ServiceRestartJobService

object BatteryScheduler {
    const val SERVICE_RESTART_JOB_ID = 22
    /**
     * AlarmScheduler.isBatteryJobScheduled looks for this id among pending jobs. Scheduling again
     * under the same id replaces the existing job.
     */
    const val BATTERY_JOB_ID = 23

    /**
     * Returns the capacity from getChargeCounterCapacity on Lollipop and later. If that value is
     * zero or negative, or the release is older, it asks PowerProfile instead. Any failure there
     * yields 0.0, so callers must treat 0.0 as unknown.
     */
    fun getBatteryCapacity(context: Context): Double {
        var batteryCapacity: Double = 0.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            batteryCapacity = getChargeCounterCapacity().toDouble()
        }

        if (batteryCapacity <= 0) {
            try {
                // PowerProfile is a hidden platform class, so it is reached by name, and its
                // constructor takes a Context.
                val powerProfile = Class
                        .forName("com.android.internal.os.PowerProfile")
                        .getConstructor(Context::class.java)
                        .newInstance(context)
                // The cast needs the method to return a boxed Double. Anything else throws and
                // falls into the catch.
                batteryCapacity = Class
                        .forName("com.android.internal.os.PowerProfile")
                        .getMethod("getBatteryCapacity")
                        .invoke(powerProfile) as Double
            } catch (e: Exception) {
                e.printStackTrace()
                batteryCapacity = 0.0
            }

        }
        return batteryCapacity
    }

    /**
     * Extrapolates full capacity from the remaining charge divided by the percent level. It
     * returns 0 when the counter is unsupported or zero, or when the level is 0; that last check
     * also avoids dividing by zero.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun getChargeCounterCapacity(): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val batteryManager = AppService.context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            val chargeCounter = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)
            val capacity = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            // getIntProperty returns Integer.MIN_VALUE for an unsupported property, and some
            // devices report 0 instead.
            if (chargeCounter != Integer.MIN_VALUE && chargeCounter != 0 && capacity != 0) {
                // The charge counter is in microampere-hours. Integer division truncates before the
                // multiply, e.g. 2,000,000 / 80 = 25,000, times 100 gives 2,500,000 µAh: 2,500 mAh,
                // the unit of the PowerProfile fallback.
                return (chargeCounter / capacity) * 100 / 1000
            }
            return 0
        } else {
            return 0
        }
    }


    /**
     * The delay counts from the current wall-clock time. setExactAndAllowWhileIdle (M+) still
     * fires during Doze and setExact (KitKat+) avoids batching. Before KitKat, plain set was
     * already delivered exactly.
     */
    fun scheduleExactAlarm(delayMillis: Long, pendingIntent: PendingIntent) {
        val at: Long = System.currentTimeMillis() + delayMillis
        val manager = AppService.context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pendingIntent)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            manager.setExact(AlarmManager.RTC_WAKEUP, at, pendingIntent)
        } else {
            manager.set(AlarmManager.RTC_WAKEUP, at, pendingIntent)
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun scheduleBatteryReportingJob(context: Context, periodSeconds: Long) {
        Logger.i("scheduleBatteryLevelReportingJob")
        val serviceComponent = ComponentName(context, ServiceRestartJobService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val builder = JobInfo.Builder(BATTERY_JOB_ID, serviceComponent)
            // For example 900 seconds becomes 900,000 ms. On Android 7.0 and later the platform
            // raises periods below 15 minutes to that minimum.
            val periodMillis = TimeUnit.MILLISECONDS.convert(periodSeconds, TimeUnit.SECONDS)
            builder.setPeriodic(periodMillis)
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            // A persisted job survives reboots, and the platform requires the
            // RECEIVE_BOOT_COMPLETED permission for this.
            builder.setPersisted(true)
            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // schedule returns RESULT_SUCCESS or RESULT_FAILURE, and only success is logged.
            val result = jobScheduler.schedule(builder.build())
            if (result == JobScheduler.RESULT_SUCCESS) {
                Logger.v("Battery Job scheduled successfully!")
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun scheduleServiceRestartJob(context: Context) {
        Logger.i("scheduleServiceRestartJob")
        // 12 hours is 43,200,000 ms.
        val jobCheckInterval = TimeUnit.HOURS.toMillis(12)
        val serviceComponent = ComponentName(context, ServiceRestartJobService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The same component as the battery job; only the job id tells the service which job
            // is running.
            val builder = JobInfo.Builder(SERVICE_RESTART_JOB_ID, serviceComponent)
            builder.setPeriodic(jobCheckInterval)
            builder.setPersisted(true)
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val result = jobScheduler.schedule(builder.build())
            if (result == JobScheduler.RESULT_SUCCESS) {
                Logger.v("Licence Job scheduled successfully!")
            }
        }
    }

    /**
     * Below Lollipop no job exists, so this does nothing.
     */
    fun cancelServiceRestartJob(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            jobScheduler.cancel(SERVICE_RESTART_JOB_ID)
        }
    }

    fun cancelBatteryReportingJob(context: Context) {
        Logger.i("cancelBatteryLevelReportingJob")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            jobScheduler.allPendingJobs
            jobScheduler.cancel(BATTERY_JOB_ID)
        }
    }

    /**
     * When the stored start level is negative, this only records the baseline and returns an empty
     * BatteryStats. Otherwise it fills a report for the span since the baseline and then moves the
     * baseline to now. Any exception is logged, and a new empty BatteryStats is returned.
     */
    fun collectBatteryInfo(context: Context): BatteryStats {
        try {
            val powerStats = BatteryStats()
            // Registering a null receiver for this sticky broadcast just returns the last battery
            // intent without keeping a registration.
            val batteryIntent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val level = batteryIntent!!.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // Float division keeps fractions: level 180 with scale 200 gives 0.9 * 100 = 90.0.
            val levelPercent = level / scale.toFloat() * 100
            if (PreferenceStore.batteryStartLevel < 0) {
                PreferenceStore.batteryStartTime = System.currentTimeMillis()
                PreferenceStore.batteryStartLevel = levelPercent
            } else {
                val status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL
                // True when the last recorded charging time falls between the baseline and now.
                val chargedInInterval = PreferenceStore.lastChargingTime >= PreferenceStore.batteryStartTime
                        && PreferenceStore.lastChargingTime <= System.currentTimeMillis()
                // Health codes not listed below, such as cold, leave the string empty.
                val health = batteryIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0)
                var healthString = ""
                when (health) {
                    BatteryManager.BATTERY_HEALTH_UNKNOWN ->
                        healthString = "unknown"
                    BatteryManager.BATTERY_HEALTH_GOOD ->
                        healthString = "good"
                    BatteryManager.BATTERY_HEALTH_OVERHEAT ->
                        healthString = "overheat"
                    BatteryManager.BATTERY_HEALTH_DEAD ->
                        healthString = "dead"
                    BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE ->
                        healthString = "over voltage"
                    BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE ->
                        healthString = "unspecified failure"
                }
                powerStats.levelAtStart = PreferenceStore.batteryStartLevel
                powerStats.levelAtEnd = levelPercent
                // Milliseconds since the baseline, turned into whole seconds on the next line:
                // 3,723,456 ms becomes 3723.
                powerStats.levelCheckInterval = (System.currentTimeMillis() - PreferenceStore.batteryStartTime)
                powerStats.levelCheckInterval = powerStats.levelCheckInterval / 1000
                // 1 if the battery is charging or full now, or if a charge was recorded inside the
                // interval.
                powerStats.rechargedInInterval = if (isCharging || chargedInInterval) 1 else 0
                powerStats.batteryCapacity = getBatteryCapacity(context)
                powerStats.batteryHealth = healthString
                powerStats.batteryTechnology = batteryIntent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY)
                // Moving the baseline forward makes the next report cover only the time after this
                // one.
                PreferenceStore.batteryStartTime = System.currentTimeMillis()
                PreferenceStore.batteryStartLevel = levelPercent
            }
            return powerStats
        } catch (e: Exception) {
            Logger.e(e.localizedMessage)
        }
        return BatteryStats()
    }

}

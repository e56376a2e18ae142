/*
 * Schedules, cancels and reports an arrival alarm. scheduleAlarm hands BatteryScheduler an exact
 * alarm whose PendingIntent starts AlarmIntentService with the arrival action, and cancelAlarm
 * removes it through the system AlarmManager. fireAlarm emits true to statusObservable
 * subscribers. initialize must run first, since building the PendingIntent reads the context.
 */
package caldevex.sdk.services.manager

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import caldevex.sdk.AppConstants
import caldevex.sdk.BatteryScheduler
import caldevex.sdk.protocols.ActivityMonitor
import caldevex.sdk.services.AlarmIntentService

class ArrivalAlarmManager : ActivityMonitor {

    lateinit var context: Context

     /**
      * statusObservable reads this field on each get, so replacing it leaves earlier subscribers
      * on the old subject.
      */
     var  arrivalAlarm =  ArrivalAlarm()



    override fun initialize(context: Context) {
        this.context = context
    }

    override fun cancelAlarm() {
        (this.context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(createAlarmIntent())
    }

    override fun fireAlarm() {
        arrivalAlarm.fire()
    }

    override fun scheduleAlarm(dwellTime: Long) {
        BatteryScheduler.scheduleExactAlarm(dwellTime,createAlarmIntent())
    }

    override val statusObservable: Observable<Boolean>
        get() = arrivalAlarm.asObservable()

    /**
     * The fixed action and request code 55 give the same PendingIntent on every call. This lets
     * cancelAlarm cancel the alarm that scheduleAlarm scheduled.
     */
    private fun createAlarmIntent(): PendingIntent {
        val intent = Intent(context, AlarmIntentService::class.java)
        intent.action = AppConstants.ARRIVAL_ALARM_ACTION
        return PendingIntent.getService(
            context,
            55,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    inner class ArrivalAlarm {

        /**
         * Nothing is replayed: a subscriber sees only the fires that come after it subscribes, and
         * nothing here ever completes or errors the subject.
         */
        private var alarmSubject: PublishSubject<Boolean> = PublishSubject.create()

        fun asObservable(): Observable<Boolean> {
            return alarmSubject
        }

        fun fire() {
            alarmSubject.onNext(true)
        }

    }
}

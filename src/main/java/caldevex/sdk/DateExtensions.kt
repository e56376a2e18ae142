package caldevex.sdk

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Set the date to the start of the current day by reseting the hours, minutes, seconds and milliseconds to zero.
 *
 * @return the date for the start of the day
 */
fun Date.startOfDay(): Date = this.toCalendar()
        .apply { set(Calendar.HOUR_OF_DAY, 0) }
        .apply { set(Calendar.MINUTE, 0) }
        .apply { set(Calendar.SECOND, 0) }
        .apply { set(Calendar.MILLISECOND, 0) }
        .time

/**
 * Set the date to the end of the current day: 23:59:59.999 on the same day.
 *
 * @return the date for the end of the day
 */
fun Date.endOfDay(): Date = this.toCalendar()
        .apply { set(Calendar.HOUR_OF_DAY, 23) }
        .apply { set(Calendar.MINUTE, 59) }
        .apply { set(Calendar.SECOND, 59) }
        .apply { set(Calendar.MILLISECOND, 999) }
        .time

/**
 * Move this date forward by one day, changing it in place.
 *
 * @param days not used; the date always moves by one day
 */
fun Date.addOneDay(days: Int) {
    // Calendar.add carries over month and year ends, so the last day of a month becomes the first
    // of the next. It works in the default time zone, so across a daylight-saving change the step
    // is 23 or 25 hours. The receiver itself is changed, so everyone holding this Date sees the
    // new time.
    this.time = Calendar.getInstance().apply { timeInMillis = this@addOneDay.time }
            .apply { add(Calendar.DATE, 1) }
            .timeInMillis
}

/**
 * Check if this Date is before the compared Date. Extension function for building using toCalendar.
 *
 * @param other the comparable Date to compare to this
 * @return true if this Date is before the other
 */
fun Date.isBeforeDay(other: Date) = this.toCalendar()
        .before(other.toCalendar())

/**
 * Check if this Date is after the compared Date. Extension function for building using toCalendar.
 *
 * @param other the comparable Date to compare to this
 * @return true if this Date is after the other
 */
fun Date.isAfterDay(other: Date) = this.toCalendar()
        .after(other.toCalendar())

/**
 * Check if this Date is after today. Today is calcuated by setting the clock to zero.
 *
 * @return true if this Date is today or after today.
 */
fun Date.isOnOrAfterToday(): Boolean {
    // Midnight today in the default time zone, so any earlier time today still counts. For
    // example, 09:00 checked at 15:00 gives true.
    val today = Calendar.getInstance()
            .also { it.set(Calendar.HOUR_OF_DAY, 0) }
            .also { it.set(Calendar.MINUTE, 0) }
            .also { it.set(Calendar.SECOND, 0) }
            .also { it.set(Calendar.MILLISECOND, 0) }
            .time
    return this.isNotBefore(today)
}

/**
 * Get a calendar (default time zone and locale) set to this Date.
 *
 * @return the calendar clock for the current Date
 */
fun Date.toCalendar(): Calendar = Calendar.getInstance().apply {
    // The calendar holds its own copy of the instant, so setting fields on it leaves the receiver
    // unchanged.
    timeInMillis = this@toCalendar.time
}

/**
 * Format this date in UTC using the *yyyy-MM-dd'T'HH:mm:ss.SSSZ* pattern.
 */
fun Date.formatUtc(): String {
    val utc = TimeZone.getTimeZone("UTC")
    // A new formatter is made on each call because SimpleDateFormat keeps mutable state and is not
    // thread-safe. Setting UTC below makes Z print +0000.
    val sdf = SimpleDateFormat(AppConstants.DATE_FORMAT_PATTERN, Locale.US)
    sdf.timeZone = utc
    return sdf.format(this)
}


/**
 * Check if this date is on or after the other date.
 *
 * @param other the date to compare to
 * @return true if this date is not before [other]
 */
fun Date.isNotBefore(other: Date) = !this.before(other)

/**
 * Check if this date is on or before the other date.
 *
 * @param other the date to compare to
 * @return true if this date is not after [other]
 */
fun Date.isNotAfter(other: Date) = !this.after(other)

/**
 * Fixed far-future marker date; the receiver is not used.
 *
 * @return the marker date
 */
fun Date.farFuture(): Date = Date(6.3113904E10.toLong() * 1000L)

/**
 * Fixed distant-past marker date; the receiver is not used.
 *
 * @return the marker date
 */
fun Date.distantPast(): Date = Date(-63114076800L * 1000L)

/*
 * Holds a span's start and end with no check that start comes before end; toString labels it
 * Times.
 */
package caldevex.sdk

import java.util.Date

data class TimeRange (     var start: Date,
                           var end: Date){
      fun getStartTime(): Date{
            return start
      }
      fun getEndTime(): Date {
            return end
      }

      override fun toString(): String {
            return "Times(start=$start, end=$end)"
      }
}

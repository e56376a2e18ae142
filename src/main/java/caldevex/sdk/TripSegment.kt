/*
 * Pairs a label with its TimeRange; toString nests that range's own Times(...) text inside
 * TripSegment(...).
 */
package caldevex.sdk

data class TripSegment (     var label: String,
                          var times: TimeRange){
      fun getSegmentLabel(): String{
            return label
      }
      fun getSegmentTimes(): TimeRange {
            return times

      }

      override fun toString(): String {
            return "TripSegment(label=$label, times=$times)"
      }
}

/*
 * Links accuracy levels to the integer codes from Waypoint and derives, for each level, a grid
 * scale, a metre factor, a display label and a degree step. fromValue turns a stored code back
 * into a level and falls back to unknown.
 */
package caldevex.sdk

import kotlin.math.pow

enum class Accuracy(val value: Int) {

    unknown(0),

    tenMeters(Waypoint.smallDistance),
    hundredMeters(Waypoint.mediumDistance),
    kilometer(Waypoint.largeDistance);

    /**
     * tenMeters gives 10^4 = 10000, hundredMeters 1000 and kilometer 100, so finer accuracy means
     * a larger divisor in degreeStep; unknown gives -1.
     */
    val scale: Int
        get() {
            return when (this) {
                tenMeters -> 10.0.pow(4.0).toInt()
                hundredMeters -> 10.0.pow(3.0).toInt()
                kilometer -> 10.0.pow(2.0).toInt()
                else -> -1
            }
        }

    /**
     * Metres per level are 10, 100 and 1000; unknown returns -1.0.
     */
    val factor: Double
        get() {
            return when (this) {
                tenMeters -> 10.0.pow(1.0)
                hundredMeters -> 10.0.pow(2.0)
                kilometer -> 10.0.pow(3.0)
                else -> -1.0
            }
        }

    fun displayMeasureString(): String {
        return when (this) {
            tenMeters -> "10 m"
            hundredMeters -> "100 m"
            kilometer -> "1 km"
            else -> ""
        }
    }

    // about 111111 m per degree, divided by the scale
    val degreeStep: Double
        get() {
            return Waypoint.DEGREE_LENGTH / scale
        }

    val kiloDegreeStep: Double
        get() = degreeStep / 1000.0

    companion object {

        /**
         * Leaves out unknown, unlike values().
         */
        val allAccuracyValues = arrayOf<Accuracy>(tenMeters, hundredMeters, kilometer)

        fun fromValue(i: Int): Accuracy {
            return when(i) {
                Waypoint.smallDistance -> tenMeters
                Waypoint.mediumDistance -> hundredMeters
                Waypoint.largeDistance -> kilometer
                else -> return unknown
            }
        }
    }
}

/*
 * Models one geographic sample: coordinates plus altitude, accuracies, course, speed, an id and a
 * timestamp, where -1.0 (and -361.0 for course) stands for an absent value. Instances are built
 * from raw numbers, a Coordinates pair, a LocationSample or a JSONObject. toMap writes them back
 * out under the same Keys names that the JSON constructor reads. The companion checks and builds
 * Coordinates around the -1.0 sentinel, while instance methods derive distances and rounded or
 * Waypoint coordinates. Equality and hashing look only at latitude and longitude.
 */
package caldevex.sdk

import android.location.Location
import java.util.Date
import java.util.HashMap
import java.util.UUID
import org.json.JSONObject

class GeoLocation {

    // ---------------------------------------------------------------------------------------------
    // Location Keys
    internal class Keys {
        /**
         * These field names are shared by the JSON constructor and toMap. They are mutable, so
         * changing one alters both what is read and what is written, and stored JSON must use the
         * same spelling.
         */
        companion object {
            var idKey = "id"
            var latitudeKey = "latitide"
            var longitudeKey = "logitude"
            var altitudeKey = "altitude"
            var horizontalAccuracyKey = "horizontalAccuracy"
            var verticalAccuracyKey = "verticalAccuracy"
            var courseKey = "course"
            var speedKey = "speed"
            var timestampKey = "timestamp"
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Location Validator
    companion object LocationValidator {
        /**
         * A coordinate counts as invalid if either axis equals the -1.0 sentinel, so (-1.0, 20.0)
         * is rejected while (0.0, 0.0) passes. Other out-of-range values are not checked.
         */
        fun isValid(coordinate: Coordinates): Boolean {
            return coordinate.latitude != -1.0 && coordinate.longitude != -1.0
        }

        fun createCoordinate(latitude: Double = -1.0, longitude: Double = -1.0): Coordinates {
            return Coordinates(latitude = latitude, longitude = longitude)
        }

        /**
         * With both defaults the call builds (-1.0, -1.0) and returns false.
         */
        fun isValidCoordinates(latitude: Double = -1.0, longitude: Double = -1.0): Boolean {
            return isValid(createCoordinate(latitude = latitude, longitude = longitude))
        }

    }

    // ---------------------------------------------------------------------------------------------
    // Properties
    var id = "" // String
    var latitude = -1.0 // Double
    var longitude = -1.0 // Double
    var altitude = -1.0 // Double
    var horizontalAccuracy = -1.0 // Double
    var verticalAccuracy = -1.0 // Double
    /**
     * -361.0 lies outside any ±360 degree bearing, so it marks an unknown course distinct from the
     * -1.0 used elsewhere.
     */
    var course = -361.0// Double
    var speed = -1.0 // Double
    var timestamp = Date() // Date

    /**
     * Every argument has a default, so a fresh UUID id and the current time are generated per call
     * when omitted. Each constructor overwrites all of the property initializers above.
     */
    constructor(id: String = UUID.randomUUID().toString(), latitude: Double = -1.0, longitude: Double = -1.0, altitude: Double = -1.0, horizontalAccuracy: Double = -1.0, verticalAccuracy: Double = -1.0, course: Double = -361.0, speed: Double = -1.0, timestamp: Date = Date()) {
        this.id = id
        this.latitude = latitude
        this.longitude = longitude
        this.altitude = altitude
        this.horizontalAccuracy = horizontalAccuracy
        this.verticalAccuracy = verticalAccuracy
        this.course = course
        this.speed = speed
        this.timestamp = timestamp
    }

    // Creates a location with all default values
    constructor() : this(UUID.randomUUID().toString())

    // Convenience constructor that receives the coordinate
    constructor(coordinate: Coordinates) {
        this.id = UUID.randomUUID().toString()
        this.latitude = coordinate.latitude
        this.longitude = coordinate.longitude
        this.altitude = -1.0
        this.horizontalAccuracy = -1.0
        this.verticalAccuracy = -1.0
        this.course = -361.0
        this.speed = -1.0
        this.timestamp = Date()
    }

    // Convenience constructor that receives the coordinate
    constructor(id: String = UUID.randomUUID().toString(), coordinate: Coordinates, altitude: Double = -1.0, horizontalAccuracy: Double = -1.0, verticalAccuracy: Double = -1.0, course: Double = -361.0, speed: Double = -1.0, timestamp: Date = Date()) {
        this.id = id
        this.latitude = coordinate.latitude
        this.longitude = coordinate.longitude
        this.altitude = altitude
        this.horizontalAccuracy = horizontalAccuracy
        this.verticalAccuracy = verticalAccuracy
        this.course = course
        this.speed = speed
        this.timestamp = timestamp
    }

    // Convenience constructor that receives the LocationSample data
    constructor(location: LocationSample) {
        // Copies each field through the LocationSample read methods, mapping its bearing onto
        // course.
        this.id = location.readId()
        this.latitude = location.readLatitude()
        this.longitude = location.readLongitude()
        this.altitude = location.readAltitude()
        this.horizontalAccuracy = location.readHorizontalAccuracy()
        this.verticalAccuracy = location.readVerticalAccuracy()
        this.course = location.readBearing()
        this.speed = location.readSpeed()
        this.timestamp = location.readTimestamp()
    }

    // Convenience constructor that receives a JSON object
    constructor(json: JSONObject) {
        // getString and getDouble throw JSONException when a key is absent or not convertible, so
        // a partial object fails construction instead of falling back to the sentinels.
        this.id = json.getString(Keys.idKey)
        this.latitude = json.getDouble(Keys.latitudeKey)
        this.longitude = json.getDouble(Keys.longitudeKey)
        this.altitude = json.getDouble(Keys.altitudeKey)
        this.horizontalAccuracy = json.getDouble(Keys.horizontalAccuracyKey)
        this.verticalAccuracy = json.getDouble(Keys.verticalAccuracyKey)
        this.course = json.getDouble(Keys.courseKey)
        this.speed = json.getDouble(Keys.speedKey)
        // Only the timestamp tolerates a bad value: when parseIsoDate yields null, the current
        // time is used.
        this.timestamp = json.parseIsoDate(Keys.timestampKey) ?: Date()
    }


    // ---------------------------------------------------------------------------------------------
    // Public functions

    // Update the geo location data
    fun update(id: String, latitude: Double = -1.0, longitude: Double = -1.0, altitude: Double = -1.0, horizontalAccuracy: Double = -1.0, verticalAccuracy: Double = -1.0, course: Double = -361.0, speed: Double = -1.0, timestamp: Date = Date()) {
        this.id = id
        this.latitude = latitude
        this.longitude = longitude
        this.altitude = altitude
        this.horizontalAccuracy = horizontalAccuracy
        this.verticalAccuracy = verticalAccuracy
        this.course = course
        this.speed = speed
        this.timestamp = timestamp
    }

    // Calculate the distance between the self geolocation data and the argument
    fun distanceTo(other: GeoLocation?): Double {
        // A null argument yields 0.0, the same result as two identical points.
        other?.let {
            // distanceBetween writes the distance in meters to index 0 and the initial and final
            // bearings to indices 1 and 2, so the array needs three slots. Sentinel coordinates
            // are not filtered and are measured as real points.
            val results = FloatArray(3)
            Location.distanceBetween(this.latitude, this.longitude, it.latitude, it.longitude, results)
            return results[0].toDouble()
        } ?: run {
            return 0.0
        }
    }

    // Calculates a rounded coordinate from the geo location coordinate
    fun roundedCoordinate(accuracy: Accuracy): Coordinates {
        // Math.round returns a Long, which is converted back before dividing. With a scale of
        // 1000, latitude 12.34567 becomes round(12345.67) = 12346, then 12.346.
        val roundedLatitude = Math.round(this.latitude * accuracy.scale).toDouble() / accuracy.scale
        val roundedLongitude = Math.round(this.longitude * accuracy.scale).toDouble() / accuracy.scale
        return LocationValidator.createCoordinate(roundedLatitude, roundedLongitude)
    }

    // Convenience method that returns the geo location coordinate as a Waypoint with a given precision
    fun toAccuracyCoordinate(accuracy: Accuracy): Waypoint {
        // Passes the raw, unrounded latitude and longitude together with the requested accuracy.
        return Waypoint(this.latitude, this.longitude, accuracy = accuracy)
    }

    // Returns the latitude and longitude of this location as a coordinate
    fun toCoordinate(): Coordinates {
        return Coordinates(this.latitude, this.longitude)
    }

    /**
     * Computed on each read, so it always reflects the current latitude and longitude rather than
     * a cached pair.
     */
    val coordinates: Coordinates
        get() = toCoordinate()

    // Returns the geolocation data as a map dictionary
    fun toMap(): Any {
        // Values keep their Kotlin types, so timestamp is stored as a Date object rather than a
        // string. Callers receive the map typed as Any and must cast it.
        val result = HashMap<String, Any>()
        result[Keys.idKey] = id
        result[Keys.latitudeKey] = latitude
        result[Keys.longitudeKey] = longitude
        result[Keys.altitudeKey] = altitude
        result[Keys.horizontalAccuracyKey] = horizontalAccuracy
        result[Keys.verticalAccuracyKey] = verticalAccuracy
        result[Keys.courseKey] = course
        result[Keys.speedKey] = speed
        result[Keys.timestampKey] = timestamp
        return result
    }

    // MARK: - Equatable

    override fun equals(other: Any?): Boolean {
        return when (other) {
            is GeoLocation -> {
                // Only latitude and longitude are compared, so two samples at the same point with
                // different ids, times or speeds are equal. The Double comparison is exact, so
                // 12.3456 and 12.34560001 differ.
                this.latitude == other.latitude && this.longitude == other.longitude
            }
            else -> {
                false
            }
        }
    }

    override fun hashCode(): Int {
        // Combines the same two fields that equals uses, so equal locations hash alike in sets and
        // maps.
        return 31 * latitude.hashCode() + longitude.hashCode()
    }

}

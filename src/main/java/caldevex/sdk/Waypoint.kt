package caldevex.sdk

/**
 * Represents a waypoint.
 */
class Waypoint(
    var latitude: Double = -1.0,
    var longitude: Double = -1.0,
    var accuracy: Accuracy = Accuracy.tenMeters
) {
    /**
     * Distance tiers in meters; the setters are private, so callers can only read 10, 100 and
     * 1000.
     */
    companion object {

        /**
         * Circumference of the earth in kilometers.
         */
        const val EARTH_CIRCUMFERENCE = 40075.0

        /**
         * Approximate length of one degree of latitude in meters.
         */
        const val DEGREE_LENGTH = 111111.0

        /**
         * Retrieves the 10m travel distance.
         * @return the 10m travel distance in m
         */
        var smallDistance = 10
            private set

        /**
         * Retrieves the 100m travel distance.
         * @return the 100m travel distance in m
         */
        var mediumDistance = 100
            private set

        /**
         * Retrieves the 1000m travel distance.
         * @return the 1000m travel distance in m
         */
        var largeDistance = 1000
            private set
    }

    lateinit var id: String

    /**
     * Runs after the constructor properties are set, so the lateinit id is assigned before any
     * equals or hashCode call can read it.
     */
    init {
        setCoordinates(latitude, longitude, accuracy)
    }

    constructor(coordinate: Coordinates, accuracy: Accuracy) : this(coordinate.latitude, coordinate.longitude, accuracy)
    constructor(waypoint: StoredWaypoint) : this(waypoint.readLatitude(), waypoint.readLongitude(), waypoint.readAccuracy())

    /**
     * Sets the coordinates of the waypoint.
     *
     * @param readLatitude the latitude
     * @param readLongitude the longitude
     * @param accuracy the accuracy in meters
     */
    fun setCoordinates(readLatitude: Double, readLongitude: Double, accuracy: Accuracy = Accuracy.tenMeters) {
        this.latitude = readLatitude
        this.longitude = readLongitude
        this.accuracy = accuracy
        // The id holds coordinates only, so two waypoints at the same point with different
        // accuracy are equal. For example, 52.5 and 13.4 give "52.5,13.4".
        id = "$latitude,$longitude"
    }

    /**
     * Retrieves a Coordinates object with the latitude and longitude of the waypoint.
     *
     * @return the coordinates of the waypoint
     */
    fun toCoordinate(): Coordinates {
        return Coordinates(latitude, longitude)
    }

    /**
     * Retrieves the corner coordinates based on the waypoint accuracy.
     * @return the coordinates of the waypoint corners
     */
    val corners: Array<Coordinates>
        get() {
            // kilometers converted to degrees of the earth's circumference
            val latitudeDistance = accuracy.kiloDegreeStep * (360.0 / EARTH_CIRCUMFERENCE)
            // 360 / 40075 ≈ 0.008983 degrees per kilometer, so a step of 1 km spans about 0.009°,
            // and each corner sits about 0.0045° from the center; east-west, a degree shrinks
            // with the cosine of the latitude, so more of them span the same distance.
            val longitudeDistance = accuracy.kiloDegreeStep * (360.0 / EARTH_CIRCUMFERENCE) / Math.cos(Math.toRadians(latitude))

            // Corner order runs clockwise from north-west: NW, NE, SE, SW.
            val corners = arrayOfNulls<Coordinates>(4)
            corners[0] = Coordinates(latitude + latitudeDistance / 2.0, longitude - longitudeDistance / 2.0)
            corners[1] = Coordinates(latitude + latitudeDistance / 2.0, longitude + longitudeDistance / 2.0)
            corners[2] = Coordinates(latitude - latitudeDistance / 2.0, longitude + longitudeDistance / 2.0)
            corners[3] = Coordinates(latitude - latitudeDistance / 2.0, longitude - longitudeDistance / 2.0)

            // All four slots are filled above, so the cast to a non-null array holds.
            @Suppress("UNCHECKED_CAST")
            return corners as Array<Coordinates>
        }

    override fun equals(other: Any?): Boolean {
        // A non-Waypoint or null compares its id as null, which gives false.
        return id == (other as? Waypoint)?.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}

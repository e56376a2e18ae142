/*
 * Holds a named place with optional coordinates, an address, integer type codes and a likelihood,
 * and the key names for these fields.
 */
package caldevex.sdk

class Place {
    var name: String
    var location: Coordinates?
    var address: String
    var types: List<Int>
    var likelihood: Double

    constructor(name: String, location: Coordinates?, address: String, types: List<Int>, likelihood: Double) {
        this.name = name
        this.location = location
        this.address = address
        this.types = types
        this.likelihood = likelihood
    }

    /**
     * Sets location to coordinates (0.0, 0.0) rather than null, with empty strings, an empty list
     * and zero likelihood.
     */
    constructor() {
        name = ""
        location = Coordinates(0.0, 0.0)
        address = ""
        types = listOf()
        likelihood = 0.0
    }

    companion object {
        val nameKey = "name"
        val latLonKey = "lat_lon"
        val addressKey = "address"
        val typesKey = "types"
        val likelihoodKey = "likelihood"
    }
}

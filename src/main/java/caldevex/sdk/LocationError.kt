/*
 * Base error type whose subclasses must supply a readable description.
 */
package caldevex.sdk

abstract class LocationError : Throwable() {
    abstract val description: String
}

/*
 * Builds the request bodies for authentication, events and waypoints, and returns each one untyped
 * as Any.
 */
package caldevex.sdk

import com.google.gson.JsonObject

/**
 * Event Sink
 *
 */

interface EventSink {
    fun sendJson(body: JsonObject): Any

    fun sendWaypoints(list: List<StoredVisit>): Any

    fun sendEventData(event: MovementEvent): Any

    fun authenticate(): Any
}

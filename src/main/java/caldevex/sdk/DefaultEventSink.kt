/*
 * Builds the request bodies that the API endpoints take. The event and waypoint bodies each pair
 * their payload with a fresh snapshot of device data from ClientInfo.
 */
package caldevex.sdk

import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * Default Event Sink
 *
 */

class DefaultEventSink : EventSink {

    fun getDeviceDataJson(): JsonObject {
        return ClientInfo.createFromDevice().toJsonElement().asJsonObject
    }

    /**
     * addCustomData adds custom_data and the Wi-Fi fields to body itself, so the caller's object
     * is changed before it is nested under "event".
     */
    override fun sendJson(body: JsonObject): Any {
        val json = JsonObject()
        json.add("event", body.addCustomData())
        json.add("device_data", ClientInfo.createFromDevice().toJsonElement())
        return json
    }

    /**
     * Returns the body that ApiService.postWaypoints takes: the visits under "waypoints", next to
     * the device data.
     */
    override fun sendWaypoints(list: List<StoredVisit>): Any {
        // Each visit becomes a map keyed by StoredVisit.Keys. The previous visit is reduced to its
        // id, and dates are formatted as UTC strings.
        val visits = list.map {
            hashMapOf(StoredVisit.Keys.idKey to it.id,
                    StoredVisit.Keys.locationKey to it.location.toMap(),
                    StoredVisit.Keys.waypointKey to it.waypoint,
                    StoredVisit.Keys.previousKey to it.previous?.id,
                    StoredVisit.Keys.movementEventKey to it.movementEvent,
                    StoredVisit.Keys.timestampKey to it.timestamp.formatUtc(),
                    StoredVisit.Keys.syncedAtKey to it.syncedAt?.formatUtc())
        }
        val json = JsonObject()
        json.add("waypoints", Gson().toJsonTree(visits))
        json.add("device_data", ClientInfo.createFromDevice().toJsonElement())
        // This returns JSON text, while the other methods return a JsonObject.
        return json.toString()
    }

    override fun sendEventData(event: MovementEvent): Any {
        return sendJson(event.json.asJsonObject)
    }

    override fun authenticate(): Any {
        return getDeviceDataJson()
    }
}

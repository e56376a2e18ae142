package caldevex.sdk

import com.google.gson.JsonObject

/**
 * Default Event Sink
 *
 */

class DefaultEventSink : EventSink {

    open fun getDeviceDataJson(): JsonObject {
        return ClientInfo.createFromDevice().toJsonElement().asJsonObject
    }

    /**
     * Only builds the payload and returns it. The body gains custom_data and wifi keys in place,
     * because addCustomData changes its receiver.
     */
    override fun sendJson(body: JsonObject): Any {
        val json = JsonObject()
        json.add("event", body.addCustomData())
        json.add("device_data", ClientInfo.createFromDevice().toJsonElement())
        return json
    }

    override fun sendWaypoints(list: List<StoredVisit>): Any {
        TODO("not implemented")
    }

    override fun sendEventData(event: MovementEvent): Any {
        // asJsonObject throws if the event does not serialize to a JSON object.
        val json = event.json.asJsonObject!!
        return sendJson(json)
    }

    override fun authenticate(): Any {
        return getDeviceDataJson()
    }
}

package caldevex.sdk

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Api Config used for the API configuration
 *
 * Set customized baseUrl
 * Customized webhookDestinationUrl
 */
var baseUrl = "https://api.service.example"

/**
 * The setter is private, so this key name stays fixed outside this file.
 */
var webhookDestinationUrl = "webhook_destination_url"
    private set

/**
 * Mutates and returns the receiver. Wifi entries are added last, and JsonObject.add replaces
 * existing keys, so a wifi key "custom_data" would overwrite it.
 */
fun JsonObject.addCustomData(): JsonElement {
    add("custom_data", PreferenceStore.customParamsAsJson)
    val wifiJson = WifiInfoProvider.getWifiInfoJson()

    wifiJson.entrySet().forEach { json ->
        add(json.key, json.value)
    }
    return this
}

/*
 * Builds a JSON object holding the connected network's SSID and BSSID. It reads them from the
 * system WifiManager and adds them only when the supplicant state is COMPLETED.
 */
package caldevex.sdk

import android.content.Context
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import com.google.gson.JsonObject
import caldevex.sdk.services.AppService

class WifiInfoProvider {
    companion object {
        // Returns an empty object when the wifi details cannot be read
        fun getWifiInfoJson(): JsonObject {
            return try {
                val wifiManager = AppService.context.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val ret = JsonObject()

                val info = wifiManager.connectionInfo
                // Any other state, such as during association, leaves the object without both
                // properties.
                if (info.supplicantState == SupplicantState.COMPLETED) {
                    ret.addProperty("wifi_ssid", info.ssid)
                    ret.addProperty("wifi_bssid", info.bssid)
                }

                ret
            } catch (e: Exception) {
                JsonObject()
            }
        }
    }
}

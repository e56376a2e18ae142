/*
 * Collects app and device identity from AppService.context, android.os.Build and DeviceIds, and
 * serializes it into a Gson tree under the shared key names. Both constructors first fill every
 * field from the device and then overwrite a subset: the first with its arguments, the second with
 * values read from a JSONObject. The companion reads PackageInfo once when it is first touched, so
 * AppService.context must be set before any ClientInfo is created.
 */
package caldevex.sdk

import android.content.pm.PackageInfo
import android.os.Build
import com.google.gson.Gson
import com.google.gson.JsonElement
import org.json.JSONObject
import caldevex.sdk.services.AppService
import java.util.HashMap

class ClientInfo {
    /**
     * These key names serve both for reading a JSONObject and for writing toJsonElement, so
     * renaming one changes both the input and the output format.
     */
    class ClientInfoKeys {
        companion object KeysCompanion {
            val appIdKey = "app_id"
            val appVersionKey = "app_version"
            val platformVersionKey = "platform_version"
            val appBuildKey = "app_build"
            val platformKey = "platform"
            val deviceVendorKey = "device_vendor"
            val deviceIdKey = "device_id"
            val deviceModelKey = "device_model"
            val sdkVersionKey = "sdk_version"
            val sdkBuildKey = "sdk_build"
            val advertisingIdKey = "advertising_id"
        }
    }

    companion object ClientInfoCompanion {
        /**
         * Evaluated once on first use of the companion; both constructors read it, so it is built
         * before any instance exists.
         */
        val packageInfo: PackageInfo = AppService.context.packageManager.getPackageInfo(AppService.context.packageName, 0)

        /**
         * Passes the same device values that the constructor already uses as its defaults, so the
         * result matches those defaults.
         */
        fun createFromDevice(): ClientInfo {
            return ClientInfo(AppService.context.packageName,
                    packageInfo.versionName,
                    Build.ID,
                    packageInfo.versionCode.toString(),
                    Build.MODEL)
        }
    }

    var appId: String
    var appVersion: String
    var platformVersion: String
    var appBuild: String
    var platform: String
    var deviceVendor: String
    var deviceId: String
    var deviceModel: String
    var sdkVersion: String
    var sdkBuild: Int
    /**
     * Stays null when the Play Services lookup fails, and the key is then left out of the JSON.
     */
    var advertisingId: String? = null

    /**
     * Only the five parameters override the device defaults; platform, vendor, deviceId, SDK
     * fields and advertisingId always come from the device. The advertising-ID lookup runs
     * synchronously inside this constructor.
     */
    constructor(appId: String, appVersion: String, platformVersion: String, appBuild: String, deviceModel: String) {
        this.appId = AppService.context.packageName
        this.appVersion = packageInfo.versionName
        this.platformVersion = Build.ID
        this.appBuild = packageInfo.versionCode.toString()
        this.platform = "Android"
        this.deviceVendor = Build.BRAND
        this.deviceId = DeviceIds.getHashedDeviceId()
        this.deviceModel = Build.MODEL
        this.sdkVersion = "1.0"
        this.sdkBuild = 1
        this.advertisingId = DeviceIds.getAdvertisingId()

        this.appId = appId
        this.appVersion = appVersion
        this.platformVersion = platformVersion
        this.appBuild = appBuild
        this.deviceModel = deviceModel
    }

    /**
     * json.getString throws JSONException if any of the eight keys is missing. sdkVersion,
     * sdkBuild and advertisingId are not read from the JSON and keep their device-derived values.
     */
    constructor(json: JSONObject) {
        this.appId = AppService.context.packageName
        this.appVersion = packageInfo.versionName
        this.platformVersion = Build.ID
        this.appBuild = packageInfo.versionCode.toString()
        this.platform = "Android"
        this.deviceVendor = Build.BRAND
        this.deviceId = DeviceIds.getHashedDeviceId()
        this.deviceModel = Build.MODEL
        this.sdkVersion = "1.0"
        this.sdkBuild = 1
        this.advertisingId = DeviceIds.getAdvertisingId()

        appId = json.getString(ClientInfoKeys.appIdKey)
        appVersion = json.getString(ClientInfoKeys.appVersionKey)
        platformVersion = json.getString(ClientInfoKeys.platformVersionKey)
        appBuild = json.getString(ClientInfoKeys.appBuildKey)
        platform = json.getString(ClientInfoKeys.platformKey)
        deviceVendor = json.getString(ClientInfoKeys.deviceVendorKey)
        deviceId = json.getString(ClientInfoKeys.deviceIdKey)
        deviceModel = json.getString(ClientInfoKeys.deviceModelKey)
    }

    fun toJsonElement(): JsonElement {
        // Key order in the output follows the HashMap's iteration order, not the order of the put
        // calls.
        val hm = HashMap<String, Any>()

        hm.put(ClientInfoKeys.appIdKey, appId)
        hm.put(ClientInfoKeys.appVersionKey, appVersion)
        hm.put(ClientInfoKeys.appBuildKey, appBuild)
        hm.put(ClientInfoKeys.platformVersionKey, platformVersion)
        hm.put(ClientInfoKeys.platformKey, platform)
        hm.put(ClientInfoKeys.deviceVendorKey, deviceVendor)
        hm.put(ClientInfoKeys.deviceIdKey, deviceId)
        hm.put(ClientInfoKeys.deviceModelKey, deviceModel)
        hm.put(ClientInfoKeys.sdkVersionKey, sdkVersion)
        hm.put(ClientInfoKeys.sdkBuildKey, sdkBuild)
        advertisingId?.let { hm.put(ClientInfoKeys.advertisingIdKey, it) }

        return Gson().toJsonTree(hm)
    }

}

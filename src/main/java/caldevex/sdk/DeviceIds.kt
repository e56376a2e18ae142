/*
 * Produces device identifiers: a SHA-256 hex hash of the Android ID combined with
 * PreferenceStore.appFlavor, and the Play Services advertising ID. Both lookups need
 * AppService.context to be set. Failures are printed and turned into null or an empty string
 * rather than thrown.
 */
package caldevex.sdk

import android.provider.Settings
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import caldevex.sdk.services.AppService
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object DeviceIds {

    /**
     * Any of the three caught Play Services errors leaves info null, so the method returns null.
     */
    private fun fetchAdvertisingId(): String? {
        var info: AdvertisingIdClient.Info? = null
        try {
            info = AdvertisingIdClient.getAdvertisingIdInfo(AppService.context)
        } catch (e: GooglePlayServicesNotAvailableException) {
            e.printStackTrace()
        } catch (e: GooglePlayServicesRepairableException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        try {
            return info?.id
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
        return null
    }

    fun getHashedDeviceId(): String {
        val deviceId = Settings.Secure.getString(AppService.context.contentResolver,
                Settings.Secure.ANDROID_ID)
        return sha256Hex(deviceId + PreferenceStore.appFlavor)
    }

    fun sha256Hex(data: String?): String {
        if (data == null) {
            return ""
        }
        // The trimmed copy is used only for the blank check; the untrimmed data is what gets
        // hashed.
        val trimmedInput = data.trim { it <= ' ' }
        if (trimmedInput == "") {
            return ""
        }
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            digest.reset()

            // A fixed "P" is appended before hashing, so the digest is of data+"P", encoded as
            // UTF-8 bytes.
            val byteData = digest.digest(data.plus("P").toByteArray())

            val hexString = StringBuffer()
            for (i in byteData.indices) {
                // Masking maps the signed byte to 0..255; for example byte 0x0A gives "a", which
                // is padded to "0a", so the result is always 64 hex characters.
                val hex = Integer.toHexString(0xff and byteData[i].toInt())
                if (hex.length == 1) hexString.append('0')
                hexString.append(hex)
            }

            return hexString.toString()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }

        // Reached only when SHA-256 is unavailable; callers then receive an empty string.
        return ""
    }

    fun getAdvertisingId(): String? {
        return fetchAdvertisingId()
    }
}

/*
 * Stores webhook settings as custom params, with the URL under the key held in
 * webhookDestinationUrl.
 */
package caldevex.sdk

/**
 * Webhook
 *
 */

class Webhook {
    companion object {
        fun postToUrl(url: String) {
            PreferenceStore.putCustomParam(webhookDestinationUrl, url)
        }

        fun postParams(params: Map<String, String>) {
            PreferenceStore.putCustomParams(params)
        }
    }
}

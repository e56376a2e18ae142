package caldevex.sdk

import android.content.Context
import android.support.annotation.Keep
import caldevex.sdk.protocols.CaldeVexCallback

@Keep
public class CaldeVex {

    /**
     * Every method forwards its argument unchanged to SdkFacade.api. This companion holds no
     * state, so any required call order (init, start, stop) is enforced there.
     */
    @Keep
    companion object {

        /**
         * Starts the SDK.
         *
         * @param callback : receives the SDK's callbacks
         */
        @Keep
        public fun start(callback: CaldeVexCallback) {
            SdkFacade.api.start(callback)
        }

        /**
         * Stops the SDK.
         */
        @Keep
        public fun stop() {
            SdkFacade.api.stop()
        }

        /**
         * Initializes the SDK with the given context.
         */
        @Keep
        public fun init(context: Context) {
            SdkFacade.api.init(context)
        }

        /**
         * Sets custom parameters for the SDK.
         */
        @Keep
        public fun setCustomParameter(params: Map<String, String>) {
            SdkFacade.api.setCustomParameter(params)
        }

        /**
         * Sets a custom webhook URL.
         */
        @Keep
        public fun setWebHookURL(url: String) {
            SdkFacade.api.setWebHookURL(url)
        }

        public fun setAppFlavor(fla: String) {
            SdkFacade.api.setAppFlavor(fla)
        }
    }
}

/*
 * Keeps the active recorders, by default one GPS recorder.
 */
package caldevex.sdk

class RecorderRegistry(recorders: ArrayList<Recorder> = getDefaultRecorders()) {

    companion object {
        /**
         * Built once, so every registry built with defaults shares this same list.
         */
        private val defaultRecorders: ArrayList<Recorder> = arrayListOf(GpsRecorder(GpsRecorder.createLocations()))

        fun getDefaultRecorders(): ArrayList<Recorder> {
            return defaultRecorders
        }
    }

    lateinit var recorders: ArrayList<Recorder>

    init {
        this.recorders = recorders
    }

}

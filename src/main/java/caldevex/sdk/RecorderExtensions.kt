/*
 * Returns the recorder's name, read directly from its name property.
 */
package caldevex.sdk

fun Recorder.recorderName() = this.name

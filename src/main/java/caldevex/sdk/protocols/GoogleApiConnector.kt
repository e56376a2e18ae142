/*
 * Describes a wrapper around a GoogleApiClient that is set up and torn down with a Context and
 * connected, reconnected or disconnected on request. Its state can be read through flags, and
 * connection callbacks and failure listeners can be added and removed in pairs.
 */
package caldevex.sdk.protocols

import android.content.Context
import com.google.android.gms.common.api.GoogleApiClient

internal interface GoogleApiConnector {

    val client: GoogleApiClient

    val isConnected: Boolean

    val isConnecting: Boolean

    val isAvailable: Boolean

    fun initialize(context: Context)

    fun release(context: Context)

    fun connect()

    fun reconnect()

    fun disconnect()

    fun addConnectionCallbacks(listener: GoogleApiClient.ConnectionCallbacks)

    fun removeConnectionCallbacks(listener: GoogleApiClient.ConnectionCallbacks)

    fun addConnectionFailedListener(listener: GoogleApiClient.OnConnectionFailedListener)

    fun removeConnectionFailedListener(listener: GoogleApiClient.OnConnectionFailedListener)
}

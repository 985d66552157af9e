// Stand-in for Google Nearby Connections (a device service, not served): the callbacks, and what
// they are handed.
package com.google.android.gms.nearby.connection

import com.google.android.gms.common.api.Status

abstract class ConnectionLifecycleCallback {
    abstract fun onConnectionInitiated(endpointId: String, connectionInfo: ConnectionInfo)
    abstract fun onConnectionResult(endpointId: String, resolution: ConnectionResolution)
    abstract fun onDisconnected(endpointId: String)
}

abstract class EndpointDiscoveryCallback {
    abstract fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo)
    abstract fun onEndpointLost(endpointId: String)
}

abstract class PayloadCallback {
    abstract fun onPayloadReceived(endpointId: String, payload: Payload)
    abstract fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate)
}

/**
 * Holds only the name and raw token in this stub; Nearby's ConnectionInfo also tells whether the
 * connection is incoming.
 */
class ConnectionInfo(val endpointName: String, val rawAuthenticationToken: ByteArray)

class ConnectionResolution(val status: Status)

class DiscoveredEndpointInfo(val serviceId: String, val endpointName: String)

/**
 * Has no fields in this stub, unlike Nearby's PayloadTransferUpdate, which reports the payload id,
 * status and bytes transferred.
 */
class PayloadTransferUpdate

class Payload private constructor(private val bytes: ByteArray) {
    fun asBytes(): ByteArray? = bytes

    companion object {
        @JvmStatic fun fromBytes(bytes: ByteArray) = Payload(bytes)
    }
}

class Strategy private constructor(val name: String) {
    companion object {
        @JvmField val P2P_CLUSTER = Strategy("P2P_CLUSTER")
    }
}

class AdvertisingOptions private constructor(val strategy: Strategy) {
    class Builder {
        private var strategy = Strategy.P2P_CLUSTER
        fun setStrategy(strategy: Strategy) = apply { this.strategy = strategy }
        fun build() = AdvertisingOptions(strategy)
    }
}

class DiscoveryOptions private constructor(val strategy: Strategy) {
    class Builder {
        private var strategy = Strategy.P2P_CLUSTER
        fun setStrategy(strategy: Strategy) = apply { this.strategy = strategy }
        fun build() = DiscoveryOptions(strategy)
    }
}

object ConnectionsStatusCodes {
    const val STATUS_OK = 0
    const val STATUS_ALREADY_ADVERTISING = 8001
    const val STATUS_ALREADY_DISCOVERING = 8002
    const val STATUS_ALREADY_CONNECTED_TO_ENDPOINT = 8003
    const val STATUS_CONNECTION_REJECTED = 8004
    const val STATUS_ENDPOINT_UNKNOWN = 8011
    const val MISSING_PERMISSION_BLUETOOTH_SCAN = 8034
    const val MISSING_PERMISSION_BLUETOOTH_ADVERTISE = 8035
}

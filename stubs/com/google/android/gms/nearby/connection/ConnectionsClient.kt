// Stand-in for Google Nearby Connections (a device service, not served). Every client in this
// process is a phone on one shared medium: advertisers and discoverers of the same service find each
// other, a requested connection gives both sides one random token and is made once both accept,
// payloads reach the other side. Like the real service it needs the Bluetooth permissions, and it
// calls the callbacks on the main thread.
package com.google.android.gms.nearby.connection

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom

class ConnectionsClient internal constructor(private val context: Context) {
    private class Advert(val name: String, val serviceId: String, val callback: ConnectionLifecycleCallback)
    private class Search(val serviceId: String, val callback: EndpointDiscoveryCallback)
    /** One side of a connection; it is made once both sides have accepted (have a payload callback). */
    private class Link(val callback: ConnectionLifecycleCallback) {
        var payloads: PayloadCallback? = null
    }

    private val id = synchronized(clients) { "E${++count}" }
    private var advert: Advert? = null
    private var search: Search? = null
    private val links = HashMap<String, Link>()

    init { synchronized(clients) { clients += this } }

    /**
     * The options are ignored here, so clients of the same service find each other whatever
     * strategy either side set; Nearby only pairs sides that use the same strategy.
     */
    fun startAdvertising(name: String, serviceId: String, callback: ConnectionLifecycleCallback,
                         options: AdvertisingOptions): Task<Void> = synchronized(clients) {
        if (advert != null) return failed(ConnectionsStatusCodes.STATUS_ALREADY_ADVERTISING)
        if (!allowed(Manifest.permission.BLUETOOTH_ADVERTISE))
            return failed(ConnectionsStatusCodes.MISSING_PERMISSION_BLUETOOTH_ADVERTISE)
        advert = Advert(name, serviceId, callback)
        clients.filter { it !== this && it.search?.serviceId == serviceId }.forEach { it.found(this) }
        done()
    }

    fun startDiscovery(serviceId: String, callback: EndpointDiscoveryCallback,
                       options: DiscoveryOptions): Task<Void> = synchronized(clients) {
        if (search != null) return failed(ConnectionsStatusCodes.STATUS_ALREADY_DISCOVERING)
        if (!allowed(Manifest.permission.BLUETOOTH_SCAN))
            return failed(ConnectionsStatusCodes.MISSING_PERMISSION_BLUETOOTH_SCAN)
        search = Search(serviceId, callback)
        clients.filter { it !== this && it.advert?.serviceId == serviceId }.forEach { found(it) }
        done()
    }

    fun stopAdvertising() {
        synchronized(clients) {
            val gone = advert ?: return
            advert = null
            clients.forEach { other ->
                val s = other.search
                if (s != null && s.serviceId == gone.serviceId) post { s.callback.onEndpointLost(id) }
            }
        }
    }

    fun stopDiscovery() { synchronized(clients) { search = null } }

    fun requestConnection(name: String, endpointId: String,
                          callback: ConnectionLifecycleCallback): Task<Void> = synchronized(clients) {
        val other = clients.find { it.id == endpointId && it.advert != null }
            ?: return failed(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN)
        if (endpointId in links) return failed(ConnectionsStatusCodes.STATUS_ALREADY_CONNECTED_TO_ENDPOINT)
        val token = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val advert = other.advert!!
        val mine = Link(callback)
        val theirs = Link(advert.callback)
        links[endpointId] = mine
        other.links[id] = theirs
        post { mine.callback.onConnectionInitiated(endpointId, ConnectionInfo(advert.name, token)) }
        post { theirs.callback.onConnectionInitiated(id, ConnectionInfo(name, token)) }
        done()
    }

    fun acceptConnection(endpointId: String, payloadCallback: PayloadCallback): Task<Void> = synchronized(clients) {
        val mine = links[endpointId] ?: return failed(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN)
        mine.payloads = payloadCallback
        val theirs = peer(endpointId)?.links?.get(id)
        if (theirs?.payloads != null) {
            val ok = Status(ConnectionsStatusCodes.STATUS_OK)
            post { mine.callback.onConnectionResult(endpointId, ConnectionResolution(ok)) }
            post { theirs.callback.onConnectionResult(id, ConnectionResolution(ok)) }
        }
        done()
    }

    fun rejectConnection(endpointId: String): Task<Void> = synchronized(clients) {
        val mine = links.remove(endpointId) ?: return failed(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN)
        val theirs = peer(endpointId)?.links?.remove(id)
        val no = Status(ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED)
        post { mine.callback.onConnectionResult(endpointId, ConnectionResolution(no)) }
        if (theirs != null) post { theirs.callback.onConnectionResult(id, ConnectionResolution(no)) }
        done()
    }

    fun sendPayload(endpointId: String, payload: Payload): Task<Void> = sendPayload(listOf(endpointId), payload)

    fun sendPayload(endpointIds: List<String>, payload: Payload): Task<Void> = synchronized(clients) {
        var all = true
        for (endpointId in endpointIds) {
            val theirs = peer(endpointId)?.links?.get(id)
            val receiver = theirs?.payloads
            if (links[endpointId]?.payloads == null || receiver == null) { all = false; continue }
            // Only onPayloadReceived is called; unlike Nearby, no onPayloadTransferUpdate reaches
            // either side.
            post { receiver.onPayloadReceived(id, payload) }
        }
        if (all) done() else failed(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN)
    }

    fun disconnectFromEndpoint(endpointId: String) {
        synchronized(clients) {
            links.remove(endpointId) ?: return
            val theirs = peer(endpointId)?.links?.remove(id) ?: return
            post { theirs.callback.onDisconnected(id) }
        }
    }

    fun stopAllEndpoints() {
        synchronized(clients) {
            stopAdvertising()
            stopDiscovery()
            links.keys.toList().forEach { disconnectFromEndpoint(it) }
        }
    }

    private fun found(other: ConnectionsClient) {
        val s = search ?: return
        val a = other.advert ?: return
        post { s.callback.onEndpointFound(other.id, DiscoveredEndpointInfo(a.serviceId, a.name)) }
    }

    private fun peer(endpointId: String) = clients.find { it.id == endpointId }

    private fun allowed(permission: String) =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    private fun done(): Task<Void> = Tasks.forResult(null)

    private fun failed(code: Int): Task<Void> = Tasks.forException(ApiException(Status(code)))

    private companion object {
        val clients = ArrayList<ConnectionsClient>()
        var count = 0
        fun post(call: () -> Unit) { Handler(Looper.getMainLooper()).post(call) }
    }
}

/*
 * Tests the Dichtbij nearby link through the functions of Host's module, reading events back with
 * host.events. Each Phone is a Nearby Connections client that advertises and discovers on the same
 * service id; it accepts connections, proves the key over the connection token and sends packets
 * built by packet(). The packet types used are 1 handshake, 2 stand, 3 position, 4 Opus voice at
 * 16 kHz and 5 goodbye. Work hops between the main looper and Dichtbij's own handler thread, so
 * every step is followed by settle() before anything is checked.
 */
package nl.selrezo.navmigo.spraak

import android.Manifest
import android.media.AudioTrack
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.livekit.reactnative.LiveKitReactNative
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/** Dichtbij through the module's functions; the test's own Nearby clients play the other phones. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DichtbijTest.ShortWrites::class])
class DichtbijTest {
    /** Lets a test hear AudioTrack's short writes, as little-endian bytes. */
    @Implements(AudioTrack::class)
    class ShortWrites : ShadowAudioTrack() {
        /**
         * Turns each short write into little-endian bytes and sends them through the byte path,
         * where audio data listeners see them. The count goes back in shorts: 1280 bytes written
         * returns 640.
         */
        @Implementation
        protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
            val bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until size) bytes.putShort(data[offset + i])
            return native_write_byte(bytes.array(), 0, size * 2, format, blocking) / 2
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Sixteen bytes, 0 to 15; the start test shows that other key lengths are refused.
     */
    private val key = ByteArray(16) { it.toByte() }
    private lateinit var host: Host
    private val phones = mutableListOf<Phone>()
    /**
     * The looper of Dichtbij's static HandlerThread "draad", read by reflection so that settle can
     * drain it.
     */
    private val dichtbij = (Dichtbij::class.java.getDeclaredField("draad").apply { isAccessible = true }
        .get(null) as HandlerThread).looper

    @Before fun setUp() {
        // A phone's clock goes on; Robolectric's starts again each test.
        ShadowSystemClock.advanceBy(Duration.ofMillis(clock + 60_000))
        // Nearby needs both permissions, to advertise and to scan; one test denies advertising to
        // see the error.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_SCAN)
        host = Host()
        host.module.call("dichtbijStand", false, true) // the app's own state: not in the call, mic on
    }

    @After fun tearDown() {
        // The module stops first, then every phone drops its endpoints, so no callback reaches a
        // later test; the clock is kept for the next setUp.
        host.module.onDestroy()
        phones.forEach { it.client.stopAllEndpoints() }
        settle()
        clock = SystemClock.elapsedRealtime()
    }

    /**
     * Eight rounds of draining both loopers let a message that bounces between them, such as a
     * connection and its handshake reply, finish.
     */
    private fun settle() = repeat(8) { shadowOf(Looper.getMainLooper()).idle(); shadowOf(dichtbij).idle() }

    /**
     * Moves the clock one second so the module's time-based checks run, then settles.
     */
    private fun tick() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        settle()
    }

    private fun start(id: String = "a", name: String = "Anna") =
        host.module.call("dichtbijStart", Base64.encodeToString(key, Base64.NO_WRAP), id, name).also { settle() }

    private fun hmac(key: ByteArray, data: ByteArray) =
        Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data) }

    private fun label(key: ByteArray) =
        hmac(key, "navmigo-dichtbij-etiket".toByteArray()).joinToString("") { "%02x".format(it) }.substring(0, 12)

    private fun packet(type: Int, steps: Int, from: String, nr: Int, body: ByteArray): ByteArray =
        ByteBuffer.allocate(7 + from.length + body.size).put(type.toByte()).put(steps.toByte())
            .put(from.length.toByte()).put(from.toByteArray()).putInt(nr).put(body).array()

    /**
     * Skips the 7 fixed bytes plus the id length held in byte 2.
     */
    private fun body(p: ByteArray) = p.copyOfRange(7 + p[2], p.size)

    /**
     * The rijders list of the latest onDichtbij event.
     */
    private fun riders() = host.events("onDichtbij").last()!!["rijders"] as List<*>

    /**
     * 640 samples of a 400 Hz sine, which is 40 ms at 16 kHz.
     */
    private fun opus(amplitude: Double) = ShortArray(640) { (amplitude * sin(it * 2 * Math.PI * 400 / 16000)).toInt().toShort() }

    private fun rms(s: ShortArray) = sqrt(s.sumOf { it.toDouble() * it } / s.size)

    /** Another phone: advertises under [labelKey]'s label, proves [proofKey] in its handshake. */
    inner class Phone(val id: String, val name: String, labelKey: ByteArray = key, private val proofKey: ByteArray = key,
                      private val handshake: Boolean = true) {
        val client = Nearby.getConnectionsClient(app)
        val received = mutableListOf<ByteArray>()
        // Maps endpoint id to advertised name, for every endpoint seen and not yet lost.
        val found = mutableMapOf<String, String>()
        var link: String? = null
        var refused = false
        var disconnected = false
        var online = false
        // The connection's authentication token, over which the handshake proof is computed.
        var token = ByteArray(0)
            private set
        // A random start for packet numbers, so numbers from different phones are unlikely to
        // clash.
        private var nr = Random.nextInt()
        private val payloads = object : PayloadCallback() {
            override fun onPayloadReceived(endpointId: String, payload: Payload) { received += payload.asBytes()!! }
            override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {}
        }
        val lifecycle = object : ConnectionLifecycleCallback() {
            override fun onConnectionInitiated(endpointId: String, connectionInfo: ConnectionInfo) {
                // Every connection is accepted, and its token is kept for the handshake.
                token = connectionInfo.rawAuthenticationToken
                client.acceptConnection(endpointId, payloads)
            }
            override fun onConnectionResult(endpointId: String, resolution: ConnectionResolution) {
                if (!resolution.status.isSuccess) { refused = true; return }
                link = endpointId
                // The proof is the HMAC over the token plus this phone's id, followed by its
                // stand, sent as type 1 with steps 1.
                if (handshake) send(1, 1, hmac(proofKey, token + id.toByteArray()) + stand())
            }
            override fun onDisconnected(endpointId: String) { disconnected = true }
        }

        init {
            phones += this
            // The ".ffffffff" suffix marks test phones; dichtbij() uses it to tell the module's
            // own phone apart.
            client.startAdvertising("${label(labelKey)}.ffffffff", "nl.selrezo.navmigo.dichtbij", lifecycle,
                AdvertisingOptions.Builder().build())
            client.startDiscovery("nl.selrezo.navmigo.dichtbij", object : EndpointDiscoveryCallback() {
                override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) { found[endpointId] = info.endpointName }
                override fun onEndpointLost(endpointId: String) { found -= endpointId }
            }, DiscoveryOptions.Builder().build())
            // Lets discovery find the module and lets any connection and handshake complete before
            // the test goes on.
            settle()
        }

        // Holds the online flag, a mic byte (always 1 here), the name length and the name. The
        // module's own stand after dichtbijStand(true, false) reads 1, 0, 4, then its four-letter
        // name.
        fun stand() = byteArrayOf(if (online) 1 else 0, 1, name.length.toByte()) + name.toByteArray()

        // Needs a connection; without a given number, the next one in sequence is used.
        fun send(type: Int, steps: Int, body: ByteArray, number: Int = ++nr) {
            client.sendPayload(link!!, Payload.fromBytes(packet(type, steps, id, number, body)))
            settle()
        }

        fun received(type: Int) = received.filter { it[0].toInt() == type }

        /** Our module's phone, among those found. */
        fun dichtbij() = found.entries.single { !it.value.endsWith(".ffffffff") }
    }

    /**
     * Refused: a key that is not Base64, a 15-byte key, an empty id and an id of 65 characters. A
     * 16-byte key with id "a" is accepted.
     */
    @Test fun dichtbijStartChecksKeyAndIdAndAdvertisesUnderTheKeysLabel() {
        assertEquals(false, host.module.call("dichtbijStart", "%%%", "a", "Anna"))
        assertEquals(false, host.module.call("dichtbijStart", Base64.encodeToString(ByteArray(15), 0), "a", "Anna"))
        assertEquals(false, host.module.call("dichtbijStart", Base64.encodeToString(key, 0), "", "Anna"))
        assertEquals(false, host.module.call("dichtbijStart", Base64.encodeToString(key, 0), "x".repeat(65), "Anna"))
        assertEquals(true, start())
        val phone = Phone("b", "Bert")
        assertTrue(phone.dichtbij().value.startsWith(label(key) + "."))
    }

    @Test fun aRiderWithTheSameKeyIsConnectedVerifiedAndListed() {
        start()
        val bert = Phone("b", "Bert")
        val hello = bert.received(1).single()
        // The module's hello starts with the HMAC over the token and its own id "a", so the proof
        // holds only for that sender.
        assertArrayEquals(hmac(key, bert.token + "a".toByteArray()), body(hello).copyOf(32)) // bound to the sender
        assertEquals(1, host.events("onDichtbij").last()!!["verbindingen"])
        assertEquals(listOf(mapOf("id" to "b", "naam" to "Bert", "online" to false, "mic" to true, "praat" to false,
            "direct" to true)), riders())
    }

    /**
     * A wrong proof ends in a disconnect, and a phone with another key's label is refused when it
     * asks to connect. Stand and position sent without a handshake produce no rider and no
     * position event.
     */
    @Test fun aWrongHandshakeAnotherKeyAndPacketsBeforeTheHandshakeAreRefused() {
        start()
        val fake = Phone("f", "Fake", proofKey = ByteArray(16) { 9 })
        assertTrue(fake.disconnected)
        val other = ByteArray(16) { 7 }
        val stranger = Phone("s", "Stranger", labelKey = other)
        // The first argument is the stranger's own name under its label; the module's endpoint
        // comes from discovery.
        stranger.client.requestConnection("${label(other)}.ffffffff", stranger.dichtbij().key, stranger.lifecycle)
        settle()
        assertTrue(stranger.refused)
        val silent = Phone("q", "Quiet", handshake = false)
        silent.send(2, 3, silent.stand())
        silent.send(3, 3, "{}".toByteArray())
        assertTrue(host.events("onDichtbijPositie").isEmpty())
        assertTrue(host.events("onDichtbij").all { (it!!["rijders"] as List<*>).isEmpty() })
    }

    /**
     * A packet with steps 3 reaches the module and is passed to the other phone with one step
     * less, but not back to its sender. A second packet from the same sender with number 77 is
     * dropped, and one with steps 1 is reported but not passed on.
     */
    @Test fun packetsHopOnWithOneStepLessAndRepeatsAreDropped() {
        start()
        val bert = Phone("b", "Bert")
        val cor = Phone("c", "Cor")
        bert.send(3, 3, "{\"lat\":52}".toByteArray(), number = 77)
        bert.send(3, 3, "{\"lat\":52}".toByteArray(), number = 77)
        bert.send(3, 1, "{\"lat\":53}".toByteArray())
        // One event for number 77 and one for the steps-1 packet.
        assertEquals(2, host.events("onDichtbijPositie").size)
        val passed = cor.received(3).single()
        assertEquals(2, passed[1].toInt())
        // Byte 2 is the id length 1, so byte 3 holds the sender id.
        assertEquals("b", String(passed, 3, 1))
        assertTrue(bert.received(3).isEmpty())
    }

    @Test fun standAndPositionReachTheOtherPhone() {
        start()
        val bert = Phone("b", "Bert")
        host.module.call("dichtbijStand", true, false)
        host.module.call("dichtbijPositie", "{\"lat\":52.1}")
        settle()
        assertArrayEquals(byteArrayOf(1, 0, 4) + "Anna".toByteArray(), body(bert.received(2).last()))
        assertEquals("{\"lat\":52.1}", String(body(bert.received(3).single())))
        bert.send(3, 3, "{\"lat\":51}".toByteArray())
        // Position events carry the sender's id and name, with the JSON as received.
        assertEquals(mapOf("id" to "b", "naam" to "Bert", "pos" to "{\"lat\":51}"), host.events("onDichtbijPositie").single())
    }

    private fun decoded(phone: Phone): List<ShortArray> {
        val decoder = OpusDecoder(16000, 1)
        // Each type-4 body is decoded at 16 kHz mono into a buffer of 1920 samples, the longest
        // Opus frame at that rate, and cut to the samples the decoder returns.
        return phone.received(4).map { p -> ShortArray(1920).let { it.copyOf(decoder.decode(body(p), 0, body(p).size, it, 0, 1920, false)) } }
    }

    @Test fun liveKitsMicrophoneReachesTheRiderAsOpusAt16kHz() {
        newLiveKit(setUp = true)
        start()
        val bert = Phone("b", "Bert")
        tick() // Bert is not in the online call: our voice is needed
        val processor = LiveKitReactNative.audioProcessingController.captureProcessor!!
        // The input is 48 kHz mono: twenty 480-sample frames of 10 ms each, so 200 ms of a 400 Hz
        // sine at amplitude 8000.
        processor.initializeAudioProcessing(48000, 1)
        repeat(20) { frame ->
            val buffer = ByteBuffer.allocateDirect(480 * 4).order(ByteOrder.nativeOrder())
            for (i in 0 until 480) buffer.putFloat(i * 4, (8000 * sin((frame * 480 + i) * 2 * Math.PI * 400 / 48000)).toFloat())
            processor.processAudio(3, 480, buffer)
        }
        settle()
        val voice = decoded(bert)
        assertEquals(5, voice.size) // 200 ms in packets of 40 ms
        // 640 samples is 40 ms at 16 kHz, so the 48 kHz input came out resampled.
        assertTrue(voice.all { it.size == 640 })
        // A sine of amplitude 8000 has an RMS of about 5657, so the last packet still carries the
        // tone and was not zeroed.
        assertTrue(rms(voice.last()) > 3000)
    }

    @Test fun ownRecordingIsUsedWhenLiveKitGivesNone() {
        var t = 0
        val microphone = object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(size / 16L) // as fast as a microphone at 16 kHz
                for (i in 0 until size) data[offset + i] = (8000 * sin(t++ * 2 * Math.PI * 400 / 16000)).toInt().toShort()
                return size
            }
        }
        // Every AudioRecord the module opens reads from this source.
        ShadowAudioRecord.setSourceProvider { microphone }
        try {
            start()
            val bert = Phone("b", "Bert")
            tick()
            // Waits at most 100 rounds of about 20 ms for three voice packets.
            repeat(100) { if (bert.received(4).size < 3) { Thread.sleep(20); settle() } }
            assertTrue(rms(decoded(bert).last()) > 3000)
        } finally {
            // Stopping Dichtbij and clearing the source keep the recording from running into the
            // next test.
            host.module.call("dichtbijStop")
            settle()
            ShadowAudioRecord.clearSource()
        }
    }

    @Test fun receivedVoiceIsPlayedUnlessBothAreInTheOnlineCall() {
        val played = mutableListOf<Byte>()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played += data.toList() }
        start()
        val bert = Phone("b", "Bert")
        val encoder = OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP)
        val packet = ByteArray(500)
        // Three 40 ms packets of a 400 Hz tone, each Opus-encoded into at most 500 bytes.
        repeat(3) { bert.send(4, 3, packet.copyOf(encoder.encode(opus(8000.0), 0, 640, packet, 0, 500))) }
        val samples = ByteBuffer.wrap(played.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val pcm = ShortArray(samples.remaining()).also { samples.get(it) }
        assertEquals(1280 + 3 * 640, pcm.size) // 80 ms of silence first, then the voice
        assertTrue(rms(pcm.copyOfRange(pcm.size - 640, pcm.size)) > 3000)
        // While voice arrives, the sender counts as speaking.
        assertEquals(true, (riders().single() as Map<*, *>)["praat"])
        host.module.call("dichtbijStand", true, true)
        bert.online = true
        // Now both this phone and the module report being online, so the next voice packet is not
        // played.
        bert.send(2, 3, bert.stand())
        played.clear()
        bert.send(4, 3, packet.copyOf(encoder.encode(opus(8000.0), 0, 640, packet, 0, 500)))
        assertTrue(played.isEmpty())
    }

    @Test fun dichtbijStopSaysGoodbyeAndAGoodbyeReceivedIsReported() {
        start()
        val bert = Phone("b", "Bert")
        val cor = Phone("c", "Cor")
        // An empty type-5 body is a goodbye. It is reported with the sender's id, and that rider
        // leaves the list while the other stays.
        cor.send(5, 3, ByteArray(0))
        assertEquals(listOf(mapOf("id" to "c")), host.events("onDichtbijWeg"))
        assertEquals(listOf("b"), riders().map { (it as Map<*, *>)["id"] })
        host.module.call("dichtbijStop")
        settle()
        // Exactly one goodbye from "a" reaches the other phone after dichtbijStop.
        assertEquals(1, bert.received(5).count { String(it, 3, 1) == "a" })
        assertEquals(mapOf("rijders" to emptyList<Any>(), "verbindingen" to 0), host.events("onDichtbij").last())
    }

    @Test fun aFailedAdvertiseIsReported() {
        // Without advertise permission, the failure is reported as "adverteren" with a code.
        // Scanning is still permitted, so no "zoeken" error appears.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_ADVERTISE)
        start()
        val error = host.events("onDichtbijFout").single()!!
        assertEquals("adverteren", error["wat"])
        assertNull(host.events("onDichtbijFout").singleOrNull { it!!["wat"] == "zoeken" })
        assertFalse(error["code"] == null)
    }

    companion object {
        /**
         * The value of elapsedRealtime at the end of the last test; because it lives in the
         * companion, it carries over to the next test's setUp.
         */
        var clock = 0L
    }
}

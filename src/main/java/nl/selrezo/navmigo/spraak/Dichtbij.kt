package nl.selrezo.navmigo.spraak

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder
import io.github.jaredmdobson.concentus.OpusSignal
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets

/**
 * In de buurt: rijders met dezelfde sleutel vinden elkaar via Nearby, zonder server.
 *
 * Rijders delen wie ze zijn, of ze online zijn en hun positie. Spraak (Opus)
 * wordt alleen afgespeeld als niet beide rijders al in het online gesprek zitten.
 * Een nieuwe verbinding moet eerst met een HMAC over het verbindingstoken
 * bewijzen dat ze dezelfde sleutel heeft.
 */
object Dichtbij {
    /** Nearby-dienst-id */
    private const val DIENST = "nl.selrezo.navmigo.dichtbij"
    private const val TAG = "NavmigoDichtbij"

    /** Samplerate van opname en afspelen */
    private const val RATE = 16000
    /** Samples per spraakpakket (40 ms) */
    private const val BLOK = 640

    /** Zolang LiveKit zo recent geluid leverde, geen eigen opname */
    private const val TAP_MS = 400L
    /** Hoe lang een rijder als aanwezig telt */
    private const val VERS_MS = 6000L
    // Pakket-soorten
    private const val T_HALLO = 1
    private const val T_STAND = 2
    private const val T_POS = 3
    private const val T_GELUID = 4
    private const val T_WEG = 5
    /**
     * Hoe vaak een pakket doorgestuurd mag worden, zodat rijders die elkaar
     * niet direct bereiken elkaar toch horen.
     */
    private const val STAPPEN = 3
    /**
     * All state is changed only on this thread. Nearby and audio callbacks therefore post their
     * work here.
     */
    private val draad = HandlerThread("navmigo-dichtbij").also { it.start() }
    private val handler = Handler(draad.looper)

    @Volatile private var actief = false
    @Volatile private var nodigVlag = false
    private var client: ConnectionsClient? = null
    private var sleutel = ByteArray(0)
    private var etiket = ""
    private var nonce = ""
    private var ik = ""
    private var naam = ""
    /** Zitten we zelf in het online gesprek? */
    private var online = false
    @Volatile private var micAan = true

    /**
     * Volgnummer op onze pakketten
     */
    private var volgnr = SecureRandom().nextInt()
    /** Verbonden eindpunten: eindpunt -> gegevens */
    private val eindpunten = HashMap<String, Eind>()

    /** Gevonden telefoons met hetzelfde etiket: eindpunt -> nonce en tijden */
    private val gevonden = HashMap<String, Gevonden>()

    /** Endpoints we nu verbinden */
    private val bezig = HashSet<String>()

    /** Wie dichtbij is: id -> stand */
    internal class Rijder(val id: String) {
        var naam = ""
        var online = false
        var mic = true
        var praatTot = 0L
        var gezien = 0L
        var direct = 0L
    }
    private val rijders = HashMap<String, Rijder>()
    /** Al ontvangen pakketten (afzender/volgnr), om dubbelen te negeren. */
    private val gezien = object : LinkedHashMap<String, Boolean>(1024, 0.75f, false) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?) = size > 4096
    }
    /** Waar meldingen heen gaan */
    @Volatile var melder: ((String, Map<String, Any?>) -> Unit)? = null

    private var laatsteMelding = ""

    // ---------------------------------------------------------------- Nearby


    /** Vindt telefoons die dezelfde dienst adverteren. */
    private val ontdekking = object : EndpointDiscoveryCallback() {
        override fun onEndpointFound(id: String, info: DiscoveredEndpointInfo) {
            val naam = info.endpointName
            handler.post { gevonden(id, naam) }
        }
        override fun onEndpointLost(id: String) { handler.post { gevonden.remove(id) } }
    }

    /**
     * Accepteert verbindingen met hetzelfde etiket en stuurt na het verbinden
     * de handdruk.
     * */
    private val verbinding = object : ConnectionLifecycleCallback() {
        override fun onConnectionInitiated(id: String, info: ConnectionInfo) {
            val naam = info.endpointName
            val token = info.rawAuthenticationToken
            handler.post {
                val deel = splits(naam)
                val c = client
                // Rejects names that cannot be split, names with a different label, and
                // connections arriving after stop.
                if (!actief || c == null || deel == null || deel.first != etiket) {
                    c?.rejectConnection(id)
                    return@post
                }
                // The token is kept for the handshake once the connection result arrives.
                eindpunten[id] = Eind(id, token)
                c.acceptConnection(id, ontvangst)
            }
        }
        override fun onConnectionResult(id: String, r: ConnectionResolution) {
            val gelukt = r.status.isSuccess
            handler.post {
                bezig.remove(id)
                val eind = eindpunten[id] ?: return@post
                // A failed connection is forgotten, so it can be requested again.
                if (!gelukt) { eindpunten.remove(id); return@post }
                eind.verbonden = true
                // Gelukt: nu direct handdruk, naam en stand.
                val token = eind.token
                if (token != null) {
                    // The handshake body is a 32-byte HMAC of the Nearby authentication token and
                    // our id, followed by the stand body. Both sides see the same token, so the HMAC
                    // only matches when the key matches; the id keeps our own handshake, sent back to
                    // us, from passing.
                    val body = hmac(sleutel, token + ik.toByteArray()) + standBody()
                    // Sent with one step, so it goes only to the direct neighbour.
                    client?.sendPayload(id, Payload.fromBytes(pakket(T_HALLO, 1, ++volgnr, body)))
                }
            }
        }
        override fun onDisconnected(id: String) {
            handler.post { eindpunten.remove(id); meldRijders() }
        }
    }

    private val ontvangst = object : PayloadCallback() {
        override fun onPayloadReceived(id: String, p: Payload) {
            val b = p.asBytes() ?: return
            handler.post { ontvang(id, b) }
        }
        override fun onPayloadTransferUpdate(id: String, u: PayloadTransferUpdate) {}
    }

    // ---------------------------------------------------------------- levens

    /** Start met de gedeelde sleutel (Base64), eigen id en naam. Geeft false bij ongeldige invoer. */
    fun start(context: Context, sleutelB64: String, ikId: String, mijnNaam: String): Boolean {
        val s = try { Base64.decode(sleutelB64, Base64.DEFAULT) } catch (e: Exception) { return false }
        // The id is limited to 64 bytes so it fits the length byte in pakket and passes the check
        // in ontvang.
        if (s.size < 16 || ikId.isEmpty() || ikId.toByteArray().size > 64) return false
        val toepas = context.applicationContext
        handler.post {
            // When the key and id are unchanged while running, only the name is updated and the
            // connections stay open.
            if (actief && s.contentEquals(sleutel) && ikId == ik) { naam = mijnNaam; return@post }
            stopNu()
            sleutel = s
            ik = ikId
            naam = mijnNaam
            // The advertised label is the first 12 hex characters of an HMAC over a fixed text.
            // Only phones with the same key produce the same label. Hex contains no '.', so splits
            // can separate it from the nonce.
            etiket = hex(hmac(s, "navmigo-dichtbij-etiket".toByteArray())).substring(0, 12)
            // 4 random bytes (8 hex characters) per start. These let us recognise our own advert
            // and decide which side asks.
            nonce = ByteArray(4).also { SecureRandom().nextBytes(it) }.let { hex(it) }
            client = Nearby.getConnectionsClient(toepas)
            actief = true
            adverteer()
            zoek()
            handler.removeCallbacks(tik)
            handler.postDelayed(tik, 1_000)
        }
        return true
    }

    /** Eigen gespreksstand en microfoon doorgeven. */
    fun stand(inGesprek: Boolean, mic: Boolean) {
        micAan = mic
        handler.post {
            if (online != inGesprek) {
                online = inGesprek
                if (actief) zendStand()
            }
        }
    }

    /** Deel je positie met dezelfde sleutel. */
    fun positie(json: String) {
        val b = json.toByteArray()
        // Receivers drop positions larger than 200 bytes as well.
        if (b.size > 200) return
        handler.post { if (actief) zendAlles(pakket(T_POS, STAPPEN, ++volgnr, b)) }
    }

    /** Beëindig alle verbindingen. */
    fun stop() {
        handler.post { stopNu() }
    }

    // ---------------------------------------------------------------- verborgen

    private fun naamInDeLucht() = "$etiket.$nonce"

    private fun splits(n: String): Pair<String, String>? {
        val punt = n.indexOf('.')
        if (punt <= 0 || punt == n.length - 1) return null
        return n.substring(0, punt) to n.substring(punt + 1)
    }

    /**
     * Maak ons vindbaar; bij een fout na 20 s opnieuw proberen.
     */
    private fun adverteer() {
        val c = client ?: return
        c.startAdvertising(naamInDeLucht(), DIENST, verbinding,
            AdvertisingOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build())
            .addOnFailureListener { e ->
                if ((e as? ApiException)?.statusCode == ConnectionsStatusCodes.STATUS_ALREADY_ADVERTISING) return@addOnFailureListener
                Log.w(TAG, "adverteren mislukt: $e")
                meldFout("adverteren", e)
                // Retries only while the same client is still active.
                handler.postDelayed({ if (actief && client === c) adverteer() }, 20_000)
            }
    }

    /** Zoek telefoons die dezelfde dienst adverteren; bij een fout na 20 s opnieuw proberen. */
    private fun zoek() {
        val c = client ?: return
        c.startDiscovery(DIENST, ontdekking,
            DiscoveryOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build())
            .addOnFailureListener { e ->
                if ((e as? ApiException)?.statusCode == ConnectionsStatusCodes.STATUS_ALREADY_DISCOVERING) return@addOnFailureListener
                Log.w(TAG, "zoeken mislukt: $e")
                meldFout("zoeken", e)
                handler.postDelayed({ if (actief && client === c) zoek() }, 20_000)
            }
    }

    /** Geef de stap of foutcode door aan de app. */
    private fun meldFout(wat: String, e: Exception) {
        val code = (e as? ApiException)?.statusCode
        melder?.invoke("onDichtbijFout", mapOf("wat" to wat, "code" to code, "tekst" to (e.message ?: e.toString())))
    }

    /**
     * Een gevonden telefoon met hetzelfde etiket onthouden en eventueel verbinding vragen.
     */
    private fun gevonden(id: String, n: String) {
        if (!actief) return
        val deel = splits(n) ?: return
        if (deel.first != etiket || deel.second == nonce) return
        val nu = SystemClock.elapsedRealtime()
        val v = Gevonden(deel.second, nu)
        gevonden[id] = v
        // één richting: wie de kleinste nonce heeft, vraagt
        if (nonce < deel.second) { v.gevraagd = nu; vraag(id) }
    }

    private fun vraag(id: String) {
        // bezig prevents a second request while one is still in progress.
        if (eindpunten.containsKey(id) || !bezig.add(id)) return
        client?.requestConnection(naamInDeLucht(), id, verbinding)
            ?.addOnFailureListener { e ->
                Log.i(TAG, "verbinden met $id mislukt: $e")
                handler.post { bezig.remove(id) }
            }
    }

    // ---------------------------------------------------------------- pakketten

    /**
     * [soort:1][stappen:1][afzender-lengte:1][afzender][volgnr:4][body…]
     */
    private fun pakket(soort: Int, stappen: Int, nr: Int, body: ByteArray, van: String = ik): ByteArray {
        val id = van.toByteArray()
        // 7 bytes are soort, stappen, id length and the 4-byte volgnr. For example, a 2-byte id
        // with a 10-byte body gives 19 bytes.
        val out = ByteBuffer.allocate(7 + id.size + body.size)
        out.put(soort.toByte()).put(stappen.toByte()).put(id.size.toByte())
            .put(id).putInt(nr).put(body)
        return out.array()
    }

    private fun standBody(): ByteArray {
        var n = naam.toByteArray()
        // Trimmed to 60 bytes so the length fits in one byte.
        if (n.size > 60) n = n.copyOf(60)
        return byteArrayOf(
            if (online) 1 else 0,
            if (micAan) 1 else 0,
            n.size.toByte(),
        ) + n
    }

    private fun zendStand() { laatsteStand = SystemClock.elapsedRealtime(); zendAlles(pakket(T_STAND, STAPPEN, ++volgnr, standBody())) }

    /** Stuur een pakket aan alle telefoons dichtbij, op één na. */
    private fun zendAlles(b: ByteArray, behalve: String? = null) {
        // Only connected endpoints with a valid handshake receive packets.
        val aan = eindpunten.values.filter { it.echt && it.verbonden && it.id != behalve }.map { it.id }
        if (aan.isNotEmpty()) client?.sendPayload(aan, Payload.fromBytes(b))
    }

    private fun ontvang(van: String, b: ByteArray) {
        // Packets from endpoints we did not accept are ignored.
        val eind = eindpunten[van] ?: return
        if (b.size < 8) return
        val buf = ByteBuffer.wrap(b)
        val soort = buf.get().toInt() and 0xFF
        val stappen = buf.get().toInt() and 0xFF
        val idLen = buf.get().toInt() and 0xFF
        // The id must be between 1 and 64 bytes, matching the limit in start, and the 4-byte
        // sequence number must follow it. Together with the 3 header bytes, that gives the 8-byte
        // minimum checked above.
        if (idLen == 0 || idLen > 64 || buf.remaining() < idLen + 4) return
        val id = ByteArray(idLen).also(buf::get).toString(Charsets.UTF_8)
        val nr = buf.int
        val rest = ByteArray(buf.remaining()).also(buf::get)
        if (soort == T_HALLO) {
            // De handdruk: dezelfde sleutel of de verbinding dicht.
            val token = eind.token
            // The comparison takes constant time. A mismatch, a missing token, or our own id closes
            // the connection.
            if (rest.size < 32 || token == null || id == ik ||
                !MessageDigest.isEqual(rest.copyOfRange(0, 32), hmac(sleutel, token + id.toByteArray()))) {
                Log.w(TAG, "onbekende telefoon geweigerd")
                client?.disconnectFromEndpoint(van)
                eindpunten.remove(van)
                return
            }
            eind.echt = true
            if (id != ik) stand(id, rest.copyOfRange(32, rest.size), direct = true)
            return
        }
        // Nothing but the handshake is accepted before the handshake has succeeded.
        if (!eind.echt) return // alleen verbindingen met geldige handdruk
        if (id == ik) return
        // Via doorsturen kan hetzelfde pakket meerdere keren binnenkomen.
        if (gezien.put("$id/$nr", true) != null) return

        when (soort) {
            // A packet arriving with the full step count has not been forwarded, so the sender is
            // a direct neighbour.
            T_STAND -> stand(id, rest, direct = (stappen == STAPPEN))
            T_POS -> {
                if (rest.size > 200) return
                rijders[id]?.gezien = SystemClock.elapsedRealtime()
                melder?.invoke("onDichtbijPositie", mapOf("id" to id, "naam" to (rijders[id]?.naam ?: ""), "pos" to String(rest)))
            }
            T_GELUID -> speel(id, rest)
            T_WEG -> { rijders.remove(id); spelers.remove(id)?.track?.release(); melder?.invoke("onDichtbijWeg", mapOf("id" to id)); meldRijders() }
            else -> return
        }
        // The copy keeps b intact. Only the step byte is lowered, and the packet is not returned
        // to the endpoint it came from. With STAPPEN at 3, a packet travels at most three hops.
        if (stappen > 1) {
            val door = b.copyOf()
            door[1] = (stappen - 1).toByte()
            zendAlles(door, van)
        }
    }

    private fun stand(van: String, body: ByteArray, direct: Boolean) {
        if (body.size < 3) return
        val r = rijders.getOrPut(van) { Rijder(van) }
        r.online = body[0] != 0.toByte()
        r.mic = body[1] != 0.toByte()
        val l = body[2].toInt() and 0xFF
        // The name is only taken when all of its bytes are present.
        if (body.size >= 3 + l) r.naam = String(body, 3, l)
        r.gezien = SystemClock.elapsedRealtime()
        if (direct) r.direct = r.gezien
        meldRijders()
    }

    private fun meldRijders() {
        val nu = SystemClock.elapsedRealtime()
        val lijst = rijders.values
            .filter { nu - it.gezien < VERS_MS }
            .sortedBy { it.id }
            .map { mapOf("id" to it.id, "naam" to it.naam, "online" to it.online,
                "mic" to it.mic, "praat" to (it.praatTot > nu), "direct" to (nu - it.direct < VERS_MS)) }
        // Alleen melden als er iets veranderd is
        val melding = "$lijst${eindpunten.size}"
        if (melding == laatsteMelding) return
        laatsteMelding = melding
        melder?.invoke("onDichtbij", mapOf("rijders" to lijst, "verbindingen" to eindpunten.values.count { it.echt }))
    }

    /** Moet de microfoon open? */
    private fun nodig(): Boolean {
        val nu = SystemClock.elapsedRealtime()
        // The microphone is needed when a fresh rider cannot hear us through the online call,
        // because we or they are not in it. This mirrors the check in speel.
        return rijders.values.any { nu - it.gezien < VERS_MS && (!online || !it.online) }
    }

    private fun stopNu() {
        handler.removeCallbacks(tik)
        val c = client
        if (actief && c != null) {
            // The goodbye is sent while eindpunten still holds the connections, before everything
            // is cleared below.
            zendAlles(pakket(T_WEG, STAPPEN, ++volgnr, ByteArray(0)))
            c.stopAdvertising()
            c.stopDiscovery()
            // Even wachten zodat het afscheidspakket weg kan; daarna Nearby loslaten. Is er
            // intussen opnieuw gestart, dan alleen de oude verbindingen: Nearby is er één per app.
            val oud = eindpunten.keys.toList()
            handler.postDelayed({ if (!actief) c.stopAllEndpoints() else oud.forEach(c::disconnectFromEndpoint) }, 400)
        }
        actief = false
        client = null
        eindpunten.clear()
        gevonden.clear()
        bezig.clear()
        rijders.clear()
        spelers.values.forEach { it.track.release() }
        spelers.clear()
        stopOpname()
        nodigVlag = false
        encoder = null
        laatsteMelding = ""
        // Reports an empty list so the app clears its display.
        melder?.invoke("onDichtbij", mapOf("rijders" to emptyList<Any>(), "verbindingen" to 0))
    }

    // ---------------------------------------------------------------- geluid

    private class Speler(val track: AudioTrack, val dec: OpusDecoder) {
        /** Aantal samples dat naar de track geschreven is (inclusief stilte) */
        var geschreven = 0L
        /** Tijd van het laatst afgespeelde pakket */
        var laatst = 0L
    }

    private val spelers = HashMap<String, Speler>()

    private fun nieuweSpeler(): Speler? = try {
        val min = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val t = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(RATE)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(maxOf(min, 16_000))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        t.play()
        Speler(t, OpusDecoder(RATE, 1))
    } catch (e: Exception) { Log.w(TAG, "geen geluid uit: $e"); null }

    /**
     * 1920 samples, 120 ms at 16000 Hz, is the largest Opus frame.
     */
    private val pcm = ShortArray(BLOK * 3)
    private val uit = ByteArray(500)
    private fun speel(van: String, opus: ByteArray) {
        val r = rijders[van] ?: return
        val nu = SystemClock.elapsedRealtime()
        r.gezien = nu
        // Zitten we allebei in het online gesprek, dan komt het geluid al daarlangs.
        if (online && r.online) return
        // Without an audio track, the packet is dropped.
        val s = spelers.getOrPut(van) { nieuweSpeler() ?: return }
        // Hoeveel samples nog in de buffer van de track staan.

        val afspeelPositie = s.track.playbackHeadPosition.toLong() and 0xFFFFFFFFL
        val gebufferd = s.geschreven - afspeelPositie
        // After a gap of more than 300 ms, or when the play head has passed the write count, 80 ms
        // of silence (1280 samples) is queued first so playback has a cushion.
        val vers = nu - s.laatst <= 300 && gebufferd >= 0
        if (!vers) {
            val stilte = ShortArray(BLOK * 2) // 80 ms stilte
            // A non-blocking write may write fewer samples or return a negative error code, so
            // only non-negative counts are added.
            s.geschreven += maxOf(0, s.track.write(stilte, 0, stilte.size, AudioTrack.WRITE_NON_BLOCKING))
        } else if (gebufferd > 4800) {
            // Meer dan 300 ms in de buffer: sla dit pakket over.
            return
        }
        s.laatst = nu
        val n = try { s.dec.decode(opus, 0, opus.size, pcm, 0, pcm.size, false) } catch (e: Exception) { return }
        if (n > 0) s.geschreven += maxOf(0, s.track.write(pcm, 0, n, AudioTrack.WRITE_NON_BLOCKING))
        val praat = r.praatTot > nu
        // The rider counts as talking until 600 ms after the last packet. Riders are reported only
        // when talking starts.
        r.praatTot = nu + 600
        if (!praat) meldRijders()
    }

    private fun verstuur(stuk: ShortArray, spraak: Boolean, eigen: Boolean) {
        if (!actief || !spraak || !micAan || !nodigVlag) return
        // Eigen opname alleen gebruiken als LiveKit de microfoon niet levert.
        if (eigen && SystemClock.elapsedRealtime() - laatsteTap <= TAP_MS) return
        val n = try {
            val enc = encoder ?: OpusEncoder(RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP)
                .also {
                    it.setBitrate(16_000)
                    it.setComplexity(5)
                    it.setSignalType(OpusSignal.OPUS_SIGNAL_VOICE)
                    encoder = it
                }
            enc.encode(stuk, 0, BLOK, uit, 0, uit.size)
        } catch (e: Exception) { return }
        if (n <= 2) return
        zendAlles(pakket(T_GELUID, STAPPEN, ++volgnr, uit.copyOf(n)))
    }
    private var encoder: OpusEncoder? = null
    private var opname: AtomicBoolean? = null

    /** Stiltefilter op de eigen opname aan of uit. */
    @Volatile var filterAan = true
    /** Filter voor de eigen opname; zegt ook of er gesproken wordt. */
    private val eigenFilter = SpraakFilter()
    @Volatile private var laatsteTap = 0L

    private val tapBuf = ShortArray(BLOK)
    private var tapN = 0
    private var tapOpen = false
    private var tapFase = 0.0 // rest van de fase uit het vorige pakje

    /** Geluid van de LiveKit-microfoon, omgezet naar RATE en per BLOK verstuurd. */
    fun vanLiveKit(f: FloatBuffer, n: Int, rate: Int, open: Boolean) {
        if (!actief) return
        laatsteTap = SystemClock.elapsedRealtime()
        // While nothing has to be sent, a half-filled block is dropped so stale audio is never
        // sent later.
        if (!micAan || !nodigVlag || rate <= 0) { tapN = 0; tapFase = 0.0; return }
        val stap = rate.toDouble() / RATE
        var fase = tapFase
        // Resamples by averaging the inputs that fall under each output sample. At 48000 Hz, stap
        // is 3.0, so three inputs give one output. At 44100 Hz, stap is 2.75625. The fractional
        // position is carried into the next call through tapFase.
        while (fase < n) {
            val i = fase.toInt()
            fase += stap
            // Every output sample uses at least one input and never reads past n.
            val eind = minOf(n, maxOf(i + 1, fase.toInt()))
            var s = 0.0
            for (j in i until eind) s += f[j]
            tapBuf[tapN++] = (s / (eind - i)).coerceIn(-32768.0, 32767.0).toInt().toShort()
            // A block counts as speech if any part of it was marked open.
            tapOpen = tapOpen || open
            if (tapN == BLOK) {
                // tapBuf is reused, so the handler thread gets a copy.
                val stuk = tapBuf.copyOf()
                val vol = tapOpen
                handler.post { verstuur(stuk, vol, eigen = false) }
                tapN = 0; tapOpen = false
            }
        }
        tapFase = fase - n
    }

    /** Eigen microfoonopname, voor als LiveKit geen geluid levert. */
    private fun startOpname() {
        // Only one recording thread runs at a time.
        if (opname != null) return
        val min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val rec = try {
            AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(min, BLOK * 2 * 4))
        } catch (e: Exception) { Log.w(TAG, "geen opname: $e"); return }
        // A recorder that failed to initialise is released at once.
        if (rec.state != AudioRecord.STATE_INITIALIZED) { rec.release(); return }
        eigenFilter.aan = filterAan
        eigenFilter.initializeAudioProcessing(RATE, 1)
        val vlag = AtomicBoolean(true)
        opname = vlag
        Thread({
            val raw = ShortArray(BLOK)
            // Het filter verwerkt blokken van 10 ms
            val chunk = RATE / 100
            val bv = ByteBuffer.allocateDirect(BLOK * 4).order(ByteOrder.nativeOrder())
            val fv = bv.asFloatBuffer()
            try {
                rec.startRecording()
                while (vlag.get()) {
                    var n = 0
                    while (n < BLOK && vlag.get()) {
                        val m = rec.read(raw, n, BLOK - n)
                        if (m <= 0) break
                        n += m
                    }
                    // A short read discards the partial block and waits 20 ms.
                    if (n < BLOK) { Thread.sleep(20); continue }
                    for (i in 0 until BLOK) fv.put(i, raw[i].toFloat())
                    // De instelling kan intussen gewijzigd zijn.
                    eigenFilter.aan = filterAan
                    var open = false
                    repeat(BLOK / chunk) { ch ->
                        bv.position(ch * chunk * 4)
                        bv.limit((ch + 1) * chunk * 4)
                        eigenFilter.processAudio(1, chunk, bv.slice())
                        bv.clear()
                        open = open || eigenFilter.open
                    }
                    // Filtered values are clamped back to the 16-bit range.
                    for (i in 0 until BLOK) raw[i] = fv.get(i).coerceIn(-32768f, 32767f).toInt().toShort()
                    val stuk = raw.copyOf(BLOK)
                    val vol = open
                    handler.post { verstuur(stuk, vol, eigen = true) }
                }
            } catch (e: Exception) { Log.w(TAG, "opname gestopt: $e") }
            finally { try { rec.stop() } catch (_: Exception) {}; rec.release() }
        }, "navmigo-dichtbij-mic").start()
    }

    /**
     * The thread notices the cleared flag, then stops and releases the recorder itself.
     */
    private fun stopOpname() { opname?.set(false); opname = null }

    // ---------------------------------------------------------------- klokje

    private val tik = object : Runnable {
        override fun run() {
            if (!actief) return
            val nu = SystemClock.elapsedRealtime()
            // Vergeet wie er wegvalt of verdwijnt.
            rijders.values.removeAll { nu - it.gezien > VERS_MS }
            // Players silent for more than 10 s release their track.
            spelers.filterValues { nu - it.laatst > 10_000 }
                .forEach { (id, _) -> spelers.remove(id)?.track?.release() }
            // VERS_MS / 3 is 2000 ms, so a stand goes out every 2 s and a rider stays fresh
            // through two lost ones. laatsteStand starts at 0, so the first tick sends it.
            if (nu - laatsteStand >= VERS_MS / 3) zendStand()
            // Gevonden telefoons zonder verbinding opnieuw vragen.
            gevonden.forEach { (id, g) ->
                if (id in eindpunten || id in bezig) return@forEach
                // The larger-nonce side also asks once the phone has been known for 8 s, in case
                // the other side's request never arrives. Requests are at least 5 s apart.
                if ((nonce < g.nonce || nu - g.sinds > 8_000) && nu - g.gevraagd > 5_000) {
                    g.gevraagd = nu; vraag(id)
                }
            }
            // Verbindingen zonder geldige handdruk na 10 s verbreken.
            eindpunten.values.filter { !it.echt && nu - it.sinds > 10_000 }.forEach {
                client?.disconnectFromEndpoint(it.id)
                eindpunten.remove(it.id)
            }
            // Eigen opname alleen als er iemand is die ons niet via het gesprek hoort
            // en LiveKit geen geluid levert.
            nodigVlag = micAan && nodig()
            if (nodigVlag && nu - laatsteTap > TAP_MS) startOpname()
            else if (!nodigVlag || nu - laatsteTap <= TAP_MS) stopOpname()
            meldRijders()
            handler.postDelayed(this, 1_000)
        }
    }
    private var laatsteStand = 0L

    // ---------------------------------------------------------------- klein-werk

    private class Eind(val id: String, val token: ByteArray?) {
        var verbonden = false
        var echt = false
        val sinds = SystemClock.elapsedRealtime()
    }

    private class Gevonden(val nonce: String, val sinds: Long) { var gevraagd = 0L }
    private fun hmac(sleutel: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(sleutel, "HmacSHA256")); doFinal(data) }
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
}

package nl.selrezo.navmigo.spraak

import io.livekit.android.audio.AudioProcessorInterface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.sqrt

/**
 * Stiltefilter (noise gate) op microfoongeluid: spraak gaat door, stilte en zacht achtergrondgeluid
 * worden nul. Na spraak blijft het filter even open, zodat pauzes in woorden en zinnen blijven.
 * Als capture-postprocessor van LiveKit geeft [tap] elk verwerkt stuk door.
 */
class SpraakFilter : AudioProcessorInterface {
    /** Filter aan; uit laat het geluid ongewijzigd door. */
    @Volatile var aan = true
    /** Telt het laatst verwerkte geluid als spraak? */
    @Volatile var open = false
        private set
    /** Krijgt elk verwerkt stuk: samples, aantal frames, samplerate en open. */
    @Volatile var tap: ((FloatBuffer, Int, Int, Boolean) -> Unit)? = null

    private var rate = 48000
    /** Hoeveel samples het filter na spraak nog open blijft */
    private var nagloei = 0

    override fun isEnabled() = true
    override fun getName() = "NavmigoSpraakFilter"

    override fun initializeAudioProcessing(sampleRateHz: Int, numChannels: Int) {
        rate = sampleRateHz
        nagloei = 0
    }

    override fun resetAudioProcessing(newRate: Int) = initializeAudioProcessing(newRate, 1)

    override fun processAudio(numBands: Int, numFrames: Int, buffer: ByteBuffer) {
        val f = buffer.order(ByteOrder.nativeOrder()).asFloatBuffer()
        val n = minOf(numFrames, f.limit())
        if (aan) {
            var som = 0.0
            for (i in 0 until n) som += f[i] * f[i]
            if (n > 0 && sqrt(som / n) >= DREMPEL) nagloei = rate * HOUD_MS / 1000 else nagloei -= n
            open = nagloei > 0
            if (!open) for (i in 0 until n) f.put(i, 0f)
        } else {
            open = true
        }
        tap?.invoke(f, n, rate, open)
    }

    private companion object {
        /** RMS op de 16-bit-schaal (ongeveer -40 dBFS) vanaf waar geluid als spraak telt */
        const val DREMPEL = 330.0
        /** Hoe lang het filter na spraak open blijft */
        const val HOUD_MS = 300
    }
}

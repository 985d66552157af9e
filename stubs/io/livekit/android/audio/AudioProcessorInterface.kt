// Stand-in for LiveKit's Android SDK (not served): the interface of an audio processor that the
// call's capture pipeline runs each 10 ms frame of microphone audio through.
package io.livekit.android.audio

import java.nio.ByteBuffer

interface AudioProcessorInterface {
    fun isEnabled(): Boolean
    fun getName(): String
    fun initializeAudioProcessing(sampleRateHz: Int, numChannels: Int)
    fun resetAudioProcessing(newRate: Int)
    /** [buffer] holds [numFrames] 32-bit float samples on the 16-bit scale, in native byte order. */
    fun processAudio(numBands: Int, numFrames: Int, buffer: ByteBuffer)
}

// Stand-in for LiveKit React Native (not served): the call's audio pipeline. It keeps the capture
// post-processor it is given, so that whoever plays the pipeline can feed microphone frames through
// it. Until the app has set LiveKit up, audioProcessingController is not there and reading it throws.
package com.livekit.reactnative

import io.livekit.android.audio.AudioProcessorInterface

object LiveKitReactNative {
    lateinit var audioProcessingController: AudioProcessingController
}

class AudioProcessingController {
    var captureProcessor: AudioProcessorInterface? = null
        private set

    fun setCapturePostProcessor(processor: AudioProcessorInterface?) {
        captureProcessor = processor
    }
}

/*
 * Robolectric tests that drive NavmigoSpraakModule through Host, calling its functions by name and
 * reading the events it sends. The start tests capture the GesprekService request, build that
 * service themselves and check its foreground notification and buttons. The filter tests push
 * synthetic 10 ms sine frames through the processor setFilter gives LiveKit, or straight through a
 * SpraakFilter, and compare what comes out.
 */
package nl.selrezo.navmigo.spraak

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import com.livekit.reactnative.AudioProcessingController
import com.livekit.reactnative.LiveKitReactNative
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class NavmigoSpraakModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val gesprek = ComponentName(app, GesprekService::class.java)

    /**
     * Robolectric records the start request but does not run the service, so this helper creates
     * GesprekService from the captured intent and runs its start command before reading the
     * notification.
     */
    private fun melding(host: Host): Notification {
        // The arguments are title, text, the two button labels and the channel name, in the order
        // the next test checks them.
        assertEquals(true, host.module.call("start", "Rit", "2 rijders", "Dempen", "Ophangen", "Gesprekken"))
        val intent = shadowOf(app).nextStartedService
        assertEquals(gesprek, intent.component)
        val service = Robolectric.buildService(GesprekService::class.java, intent).create().startCommand(0, 1).get()
        return shadowOf(service).lastForegroundNotification
    }

    @Test fun startShowsTheOngoingCallNotification() {
        val melding = melding(Host())
        assertEquals("Rit", melding.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("2 rijders", melding.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(melding.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(listOf("Dempen", "Ophangen"), melding.actions.map { it.title.toString() })
        val kanaal = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(melding.channelId)
        assertEquals("Gesprekken", kanaal.name)
    }

    @Test fun startGivesFalseWhenTheServiceCannotStart() {
        // This context throws from startForegroundService, as Android can when a foreground start
        // is not allowed, and start must turn that into false.
        val weigert = object : ContextWrapper(app) {
            override fun startForegroundService(service: Intent) = throw IllegalStateException("achtergrond")
        }
        assertEquals(false, Host(weigert).module.call("start", "Rit", "", "Dempen", "Ophangen", "Gesprekken"))
    }

    @Test fun stopStopsTheService() {
        Host().module.call("stop")
        assertEquals(gesprek, shadowOf(app).nextStoppedService.component)
    }

    @Test fun theButtonsBecomeOnActionEvents() {
        val host = Host()
        val melding = melding(host)
        melding.actions.forEach { it.actionIntent.send() }
        // The PendingIntents arrive as broadcasts on the main looper, so it must be idled before
        // events are read; the expected list also fixes the order, mute then hangup.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(mapOf("action" to "mute"), mapOf("action" to "hangup")), host.events("onAction"))
        // The buttons stay inside the app.
        assertEquals(app.packageName, shadowOf(melding.actions[0].actionIntent).savedIntent.`package`)
    }

    @Test fun onDestroyStopsTheServiceAndStopsListening() {
        val host = Host()
        val melding = melding(host)
        host.module.onDestroy()
        assertEquals(gesprek, shadowOf(app).nextStoppedService.component)
        // No event after onDestroy shows the module stopped listening for the buttons.
        melding.actions[1].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(host.events("onAction").isEmpty())
    }

    /** 10 ms of microphone audio at 48 kHz as LiveKit hands it over: native-order floats, read BIG_ENDIAN. */
    private fun frame(amplitude: Double) = ByteBuffer.allocateDirect(480 * 4).order(ByteOrder.nativeOrder()).apply {
        for (i in 0 until 480) putFloat(i * 4, (amplitude * sin(i * 2 * Math.PI * 300 / 48000)).toFloat())
    }

    private fun samples(b: ByteBuffer) = FloatArray(480) { b.getFloat(it * 4) }

    /**
     * duplicate() shares the bytes but starts in BIG_ENDIAN order, so the processor sees
     * native-order floats through a big-endian view; the original is returned so samples reads the
     * result in native order.
     */
    private fun feed(processor: io.livekit.android.audio.AudioProcessorInterface, amplitude: Double): ByteBuffer =
        frame(amplitude).also { processor.processAudio(3, 480, it.duplicate()) }

    @Test fun setFilterAttachesTheSilenceFilterToLiveKit() {
        newLiveKit(setUp = true)
        val host = Host()
        assertEquals(true, host.module.call("setFilter", true))
        val processor = LiveKitReactNative.audioProcessingController.captureProcessor!!
        processor.initializeAudioProcessing(48000, 1)
        val speech = frame(6000.0)
        // A delta of 0 means speech must pass bit for bit.
        assertArrayEquals(samples(speech), samples(feed(processor, 6000.0)), 0f)
        assertTrue(NavmigoSpraakModule.filter.open)
        // 40 frames of 10 ms make 400 ms, past the hold measured in the last test, so the next
        // quiet frame comes out as zeros.
        repeat(40) { feed(processor, 60.0) } // 400 ms of background noise
        assertArrayEquals(FloatArray(480), samples(feed(processor, 60.0)), 0f)
        assertFalse(NavmigoSpraakModule.filter.open)
        assertEquals(true, host.module.call("setFilter", false))
        assertArrayEquals(samples(frame(60.0)), samples(feed(processor, 60.0)), 0f)
        assertTrue(NavmigoSpraakModule.filter.open)
        assertFalse(Dichtbij.filterAan)
        // Switches the filter back on, since NavmigoSpraakModule.filter and Dichtbij.filterAan
        // outlive this Host.
        host.module.call("setFilter", true)
    }

    @Test fun aFailedAttachIsTriedAgainAndADoneOneIsNotRepeated() {
        newLiveKit(setUp = false)
        val host = Host()
        assertEquals(false, host.module.call("setFilter", true)) // LiveKit not set up yet
        LiveKitReactNative.audioProcessingController = AudioProcessingController()
        assertEquals(true, host.module.call("setFilter", true))
        assertSame(NavmigoSpraakModule.filter, LiveKitReactNative.audioProcessingController.captureProcessor)
        // gekoppeld is still set, so setFilter reports true without attaching again and this new
        // controller keeps no processor.
        LiveKitReactNative.audioProcessingController = AudioProcessingController()
        assertEquals(true, host.module.call("setFilter", true))
        assertNull(LiveKitReactNative.audioProcessingController.captureProcessor)
    }

    @Test fun theGateStaysOpenAShortWhileAfterSpeech() {
        val filter = SpraakFilter().apply { initializeAudioProcessing(48000, 1) }
        val taps = mutableListOf<Boolean>()
        filter.tap = { _, frames, rate, open -> assertEquals(480 to 48000, frames to rate); taps += open }
        feed(filter, 6000.0)
        val pause = feed(filter, 60.0) // 10 ms into a pause: kept
        assertArrayEquals(samples(frame(60.0)), samples(pause), 0f)
        // With the loud frame and the 29 quiet ones, 30 taps, 300 ms, all have the gate open.
        repeat(28) { feed(filter, 60.0) }
        assertEquals(List(30) { true }, taps)
        feed(filter, 60.0) // past 300 ms
        assertEquals(false, taps.last())
    }
}

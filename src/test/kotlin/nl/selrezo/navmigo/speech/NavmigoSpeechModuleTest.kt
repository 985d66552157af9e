/*
 * Tests NavmigoSpeechModule through its Expo definition, with a fresh module on the test
 * application before each test. The engine never starts by itself: engine() fires the init
 * listener of the last TextToSpeech created, so each test decides when the engine starts and with
 * which status. Voices, languages and the engine package are registered on Robolectric's shadows
 * before the calls that read them. Results are read back from those shadows: the text spoken, the
 * current voice and language, the audio focus requested and abandoned, and the activities started.
 */
package nl.selrezo.navmigo.speech

import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class NavmigoSpeechModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var module: ModuleDefinitionData

    @Before fun setUp() {
        // The host's part: the module with the application as its context.
        module = NavmigoSpeechModule().apply { appContext = AppContext(app) }.definition()
        module.onCreate()
    }

    /**
     * Collects each value the promise resolves with. An empty list means it is still waiting, and
     * single() checks that it resolved exactly once.
     */
    private fun prepare(): MutableList<Any?> = mutableListOf<Any?>().also { r -> module.call("prepare", Promise { r += it }) }

    /**
     * Defaults to success; the engine used is whichever TextToSpeech the module created last.
     */
    private fun engine(status: Int = TextToSpeech.SUCCESS): TextToSpeech =
        ShadowTextToSpeech.getLastTextToSpeechInstance().also { shadowOf(it).onInitListener.onInit(status) }

    /**
     * Features are passed as a set, e.g. "notInstalled" for a voice whose data is absent.
     */
    private fun voice(name: String, locale: Locale, quality: Int, network: Boolean, vararg features: String) =
        Voice(name, locale, quality, Voice.LATENCY_NORMAL, network, features.toSet())

    /**
     * Two prepares made before the engine starts both wait and then get the same info, and one
     * made afterwards resolves at once. "engine" is the package of the TTS service resolved here,
     * and "voiceName" is null because no voice was added.
     */
    @Test fun prepareResolvesOnceTheGoogleEngineHasStarted() {
        val google = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.google.android.tts"; name = "Tts" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), google)
        ShadowTextToSpeech.addLanguageAvailability(Locale("nl", "NL"))
        val early = prepare()
        val second = prepare()
        assertTrue(early.isEmpty())
        engine()
        val info = mapOf("engine" to "com.google.android.tts", "voice" to "ok", "voiceName" to null)
        assertEquals(listOf(info), early)
        assertEquals(listOf(info), second)
        assertEquals(listOf(info), prepare())
    }

    /**
     * When the engine starts with ERROR, both the waiting prepare and a later one report
     * "unknown".
     */
    @Test fun everyPrepareResolvesWithUnknownWhenTheEngineFails() {
        val early = prepare()
        engine(TextToSpeech.ERROR)
        assertEquals("unknown", (early.single() as Map<*, *>)["voice"])
        assertEquals("unknown", (prepare().single() as Map<*, *>)["voice"])
    }

    /**
     * Text given before the start is replaced by newer text, so only the last is spoken. Focus is
     * requested as transient with ducking, for navigation guidance, and given back only when the
     * engine reports the utterance done on the main looper.
     */
    @Test fun speakSpeaksOnlyTheLatestTextOnceWithNavigationAudioAndDuckingFocus() {
        module.call("speak", "Eerste")
        module.call("speak", "Over 200 meter links")
        val tts = engine()
        assertEquals(listOf("Over 200 meter links"), shadowOf(tts).spokenTextList)
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        val focus = audio.lastAudioFocusRequest.audioFocusRequest
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, focus.focusGain)
        assertEquals(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE, focus.audioAttributes.usage)
        assertNull(audio.lastAbandonedAudioFocusRequest)
        shadowOf(Looper.getMainLooper()).idle() // the engine finishes the utterance
        assertEquals(focus, audio.lastAbandonedAudioFocusRequest)
        module.call("speak", "Rechtsaf")
        assertEquals(listOf("Over 200 meter links", "Rechtsaf"), shadowOf(tts).spokenTextList)
        module.call("speak", "Daarna links") // flushes "Rechtsaf", whose stop comes after the new request
        val latest = audio.lastAudioFocusRequest.audioFocusRequest
        // A late stop of the flushed utterance leaves the newer request's focus alone. The last
        // request given back stays the earlier one until the newer utterance finishes on the main
        // looper.
        shadowOf(tts).utteranceProgressListener.onStop("navmigo-1", true)
        assertEquals(focus, audio.lastAbandonedAudioFocusRequest)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(latest, audio.lastAbandonedAudioFocusRequest)
    }

    /**
     * For en-GB, en-gb-online drops out as a network voice and en-gb-missing as not installed.
     * en-us-best loses on country despite its 500, and of the two voices left, 400 beats 100,
     * which gives en-gb-high. nl-best is another language.
     */
    @Test fun setLanguagePicksOfflineThenSameCountryThenHighestQuality() {
        val gb = Locale.forLanguageTag("en-GB")
        ShadowTextToSpeech.addLanguageAvailability(gb)
        ShadowTextToSpeech.addVoice(voice("en-us-best", Locale.US, 500, false))
        ShadowTextToSpeech.addVoice(voice("en-gb-online", gb, 500, true))
        ShadowTextToSpeech.addVoice(voice("en-gb-missing", gb, 500, false, "notInstalled"))
        ShadowTextToSpeech.addVoice(voice("en-gb-low", gb, 100, false))
        ShadowTextToSpeech.addVoice(voice("en-gb-high", gb, 400, false))
        ShadowTextToSpeech.addVoice(voice("nl-best", Locale("nl", "NL"), 500, false))
        module.call("setLanguage", "en-GB")
        prepare()
        val tts = engine()
        assertEquals("en-gb-high", shadowOf(tts).currentVoice.name)
        assertEquals(gb, shadowOf(tts).currentLanguage)
        assertEquals("en-gb-high", (prepare().single() as Map<*, *>)["voiceName"])
        // This voice could change the choice, so the check below shows that the two setLanguage
        // calls did nothing.
        ShadowTextToSpeech.addVoice(voice("en-us-only", Locale.US, 300, false))
        module.call("setLanguage", "") // ignored
        module.call("setLanguage", "en-GB") // the current one: ignored
        assertEquals("en-gb-high", (prepare().single() as Map<*, *>)["voiceName"])
    }

    /**
     * Reports LANG_MISSING_DATA for any German locale and otherwise answers as the normal shadow
     * does.
     */
    @Implements(TextToSpeech::class)
    class NoDataShadow : ShadowTextToSpeech() {
        @Implementation override fun isLanguageAvailable(locale: Locale) =
            if (locale.language == "de") TextToSpeech.LANG_MISSING_DATA else super.isLanguageAvailable(locale)
    }

    @Test @Config(shadows = [NoDataShadow::class])
    fun setLanguageReportsMissingDataAndNotSupported() {
        prepare()
        engine()
        module.call("setLanguage", "de-DE")
        // "engine" is null because no TTS service is registered in this test.
        assertEquals(mapOf("engine" to null, "voice" to "missing-data", "voiceName" to null), prepare().single())
        module.call("setLanguage", "fr-FR")
        // fr-FR was never made available, so it counts as not supported.
        assertEquals("not-supported", (prepare().single() as Map<*, *>)["voice"])
    }

    /**
     * Text waiting for the start is dropped by stop, so nothing is spoken once the engine starts.
     * After that, stop halts the engine and gives back the very focus request it asked for.
     */
    @Test fun stopDropsWaitingTextStopsTheEngineAndGivesBackFocus() {
        module.call("speak", "Wacht")
        module.call("stop")
        val tts = engine()
        assertTrue(shadowOf(tts).spokenTextList.isEmpty())
        module.call("speak", "Nu")
        module.call("stop")
        assertTrue(shadowOf(tts).isStopped)
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        assertEquals(audio.lastAudioFocusRequest.audioFocusRequest, audio.lastAbandonedAudioFocusRequest)
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
     * context rather than from an activity.
     */
    @Test fun installVoiceOpensTheInstallerInANewTask() {
        module.call("installVoice")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("android.speech.tts.engine.INSTALL_TTS_DATA", intent.action)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test fun installVoiceFallsBackToTheStorePage() {
        // With activity checks on, starting an intent that no activity resolves throws. So the
        // installer fails, and only the store page registered below can open.
        shadowOf(app).checkActivities(true)
        val store = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=com.google.android.tts"))
        shadowOf(app.packageManager).addResolveInfoForIntent(store, ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "com.android.vending"; name = "Store" }
        })
        module.call("installVoice")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(store.data, intent.data)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}

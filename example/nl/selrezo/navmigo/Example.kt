/*
 * Runs the app's Expo modules under Robolectric as one scripted session, printing every call's
 * result and every event a module sends. Each module gets its context and runs onCreate, and is
 * then kept by definition name; every later call looks it up there. Speech comes first, in the
 * order the module needs: language, then a prepare whose promise waits, then queued text, and only
 * then the engine's start, which releases both. The call part starts the service by hand from the
 * intent the module sent, runs Dichtbij between settle pauses, and ends by destroying every
 * module.
 */
package nl.selrezo.navmigo

import android.Manifest
import android.app.Notification
import android.os.Looper
import android.speech.tts.TextToSpeech
import com.livekit.reactnative.AudioProcessingController
import com.livekit.reactnative.LiveKitReactNative
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import nl.selrezo.navmigo.spraak.GesprekService
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File

/**
 * The start: does the Expo host's part. It creates the modules that expo-module.config.json names,
 * with the Android application as their context, and calls their functions by name with the values
 * given as system properties. Of the phone it plays only the speech engine finishing its start and
 * Android starting the call's service.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * Reads a JVM system property, so each value can be changed per run; when it is unset, the
     * default is used.
     */
    private fun arg(name: String, default: String) = System.getProperty(name) ?: default

    /**
     * Five rounds of a 50 ms sleep and a drain of the main looper, about 250 ms in all, let work
     * posted from other threads reach the main thread before the next call.
     */
    private fun settle() = repeat(5) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }

    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        // As the app's own start does: LiveKit set up, and the permissions its user granted.
        LiveKitReactNative.audioProcessingController = AudioProcessingController()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_SCAN)
        // The path is relative to the working directory; a missing file, "android" object or
        // "modules" array throws and stops the run.
        val names = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
        // Modules are keyed by definition name, so a second module with the same name would
        // replace the first.
        val modules = (0 until names.length()).associate { i ->
            val module = Class.forName(names.getString(i)).getDeclaredConstructor().newInstance() as Module
            // The context is set before definition() and onCreate, the same order the module tests
            // use.
            module.appContext = AppContext(app)
            val definition = module.definition()
            module.onEvent = { event, body -> println("event ${definition.name}.$event: $body") }
            definition.onCreate()
            definition.name to definition
        }
        // Promise arguments print as "promise"; getValue throws for a module name the config does
        // not list.
        fun call(module: String, function: String, vararg args: Any?) =
            println("$module.$function(${args.joinToString { if (it is Promise) "promise" else "$it" }}) -> " +
                "${modules.getValue(module).call(function, *args)}")

        call("NavmigoSpeech", "setLanguage", arg("taal", "nl-NL"))
        // Nothing prints for this promise yet: it resolves only once the engine's start is played
        // below.
        call("NavmigoSpeech", "prepare", Promise { println("NavmigoSpeech.prepare resolved: $it") })
        call("NavmigoSpeech", "speak", arg("tekst", "Over 300 meter rechtsaf"))
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        println("speech engine says: ${shadowOf(tts).spokenTextList}")

        call("NavmigoSpraak", "start", arg("titel", "Navmigo"), arg("meldtekst", "Gesprek loopt"), arg("demp", "Dempen"),
            arg("ophangen", "Ophangen"), arg("kanaal", "Gesprek"))
        // Robolectric does not run started services by itself, so the intent the module started is
        // taken here and the service is created and given one start command with it.
        val service = Robolectric.buildService(GesprekService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        println("notification: ${notification.extras.getString(Notification.EXTRA_TITLE)} / " +
            "${notification.extras.getString(Notification.EXTRA_TEXT)}, buttons ${notification.actions.map { it.title }}")
        // Any value other than "true", ignoring case, becomes false.
        call("NavmigoSpraak", "setFilter", arg("filter", "true").toBoolean())
        call("NavmigoSpraak", "dichtbijStart", arg("key", "bmF2bWlnby1kaWNodGJpag=="), arg("id", "rijder-1"), arg("naam", "Anna"))
        // Lets the advertising and discovery that dichtbijStart kicks off post their results.
        settle()
        call("NavmigoSpraak", "dichtbijPositie", arg("positie", "{\"lat\":52.09,\"lon\":5.12}"))
        call("NavmigoSpraak", "dichtbijStop")
        settle()
        call("NavmigoSpraak", "stop")
        // Every module is destroyed, then settle lets the work this posts finish.
        modules.values.forEach { it.onDestroy() }
        settle()
    }
}

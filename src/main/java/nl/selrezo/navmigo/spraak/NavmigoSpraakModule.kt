/*
 * Exposes a foreground call service and the Dichtbij component to JavaScript as the NavmigoSpraak
 * Expo module. On creation it forwards Dichtbij notifications as JS events and registers a
 * receiver that turns the hang-up and mute broadcasts into onAction events. On destruction it
 * undoes both, stops Dichtbij and stops GesprekService. JS functions start and stop the service
 * with its notification texts, switch a process-wide audio filter and drive Dichtbij. The
 * companion filter is attached to LiveKit's capture post-processing by koppel, which runs when the
 * filter is switched and before Dichtbij starts.
 */
package nl.selrezo.navmigo.spraak

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.livekit.reactnative.LiveKitReactNative
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/** Expo-module rond de foreground service [GesprekService] en het Dichtbij-spoor. */
class NavmigoSpraakModule : Module() {
    /**
     * Kept so OnDestroy can unregister the receiver; stays null when registration was skipped.
     */
    private var ontvanger: BroadcastReceiver? = null

    /**
     * Throws when there is no React context, so the JS functions that use it fail instead of
     * acting without a context.
     */
    private val context: Context
        get() = appContext.reactContext ?: throw IllegalStateException("Geen context")

    override fun definition() = ModuleDefinition {
        Name("NavmigoSpraak")
        Events("onAction", "onDichtbij", "onDichtbijPositie", "onDichtbijWeg", "onDichtbijFout")

        OnCreate {
            // Meldingen van Dichtbij doorsturen als JS-events
            Dichtbij.melder = { naam, payload -> sendEvent(naam, payload) }
            val r = object : BroadcastReceiver() {
                override fun onReceive(c: Context?, i: Intent?) {
                    when (i?.action) {
                        "nl.selrezo.navmigo.spraak.OPHANGEN" -> sendEvent("onAction", mapOf("action" to "hangup"))
                        "nl.selrezo.navmigo.spraak.DEMP" -> sendEvent("onAction", mapOf("action" to "mute"))
                    }
                }
            }
            val filter = IntentFilter().apply {
                addAction("nl.selrezo.navmigo.spraak.DEMP")
                addAction("nl.selrezo.navmigo.spraak.OPHANGEN")
            }
            // Without a React context the receiver is not registered, while Dichtbij.melder is
            // already set.
            val reactContext = appContext.reactContext ?: return@OnCreate
            // Android 13 adds the export flag, and RECEIVER_NOT_EXPORTED limits the receiver to
            // broadcasts from this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                reactContext.registerReceiver(r, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                reactContext.registerReceiver(r, filter)
            }
            ontvanger = r
        }

        OnDestroy {
            Dichtbij.melder = null
            Dichtbij.stop()
            // Any exception from unregistering is swallowed so that the service is still stopped
            // below.
            try { ontvanger?.let { appContext.reactContext?.unregisterReceiver(it) } } catch (_: Exception) {}
            ontvanger = null
            appContext.reactContext?.let { it.stopService(Intent(it, GesprekService::class.java)) }
        }

        // Start de foreground service; false als het starten mislukt.
        Function("start") { titel: String, tekst: String, demp: String, ophangen: String, kanaal: String ->
            val intent = Intent(context, GesprekService::class.java)
                .putExtra("titel", titel)
                .putExtra("tekst", tekst)
                .putExtra("demp", demp)
                .putExtra("ophangen", ophangen)
                .putExtra("kanaal", kanaal)
            try {
                // From Android 8 a service is started with startForegroundService, and the service
                // must then promote itself to the foreground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
                true
            } catch (_: Exception) {
                false
            }
        }

        Function("stop") {
            context.stopService(Intent(context, GesprekService::class.java))
        }

        // Here filter is the companion SpraakFilter, because the IntentFilter is local to
        // OnCreate.
        Function("setFilter") { aan: Boolean ->
            filter.aan = aan
            Dichtbij.filterAan = aan
            koppel()
        }

        // --- Dichtbij ---
        Function("dichtbijStart") { key: String, id: String, name: String ->
            koppel()
            // koppel runs first so the tap can feed audio, but its result is not checked.
            Dichtbij.start(context, key, id, name)
        }
        Function("dichtbijStand") { inGesprek: Boolean, mic: Boolean ->
            Dichtbij.stand(inGesprek, mic)
        }
        Function("dichtbijPositie") { samenvatting: String ->
            Dichtbij.positie(samenvatting)
        }
        Function("dichtbijStop") {
            Dichtbij.stop()
        }
    }

    companion object {
        // Eén filter voor het proces; de tap stuurt de opgevangen audio door naar Dichtbij.
        val filter = SpraakFilter().apply {
            tap = { buf, n, rate, open -> Dichtbij.vanLiveKit(buf, n, rate, open) }
        }
        /**
         * Stays false after a failed attempt, so later koppel calls try again.
         */
        private var gekoppeld = false

        /** Hangt [filter] eenmalig als capture-postprocessor aan LiveKit's
         *  audioverwerking; false als dat mislukt. */
        fun koppel(): Boolean {
            if (gekoppeld) return true
            return try {
                LiveKitReactNative.audioProcessingController.setCapturePostProcessor(filter)
                gekoppeld = true
                true
            } catch (_: Exception) {
                false
            }
        }
    }
}

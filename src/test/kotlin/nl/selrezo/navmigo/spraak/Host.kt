package nl.selrezo.navmigo.spraak

import android.content.Context
import com.livekit.reactnative.AudioProcessingController
import com.livekit.reactnative.LiveKitReactNative
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.robolectric.RuntimeEnvironment

/** Does the Expo host's part in a test: creates the module with its context and runs OnCreate. */
class Host(context: Context = RuntimeEnvironment.getApplication()) {
    val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
    val module: ModuleDefinitionData = NavmigoSpraakModule().run {
        appContext = AppContext(context)
        onEvent = { name, body -> synchronized(events) { events += name to body } }
        definition()
    }.also { it.onCreate() }

    fun events(name: String) = synchronized(events) { events.filter { it.first == name }.map { it.second } }
}

/** LiveKit as in a new process: the filter not attached yet, and LiveKit set up by the app or not yet. */
fun newLiveKit(setUp: Boolean) {
    NavmigoSpraakModule::class.java.getDeclaredField("gekoppeld").apply { isAccessible = true }.setBoolean(null, false)
    LiveKitReactNative::class.java.getDeclaredField("audioProcessingController").apply { isAccessible = true }
        .set(null, if (setUp) AudioProcessingController() else null)
}

/*
 * Exposes Android TextToSpeech to an Expo app as a speaker for navigation prompts, preferring the
 * com.google.android.tts engine when it is installed. The engine is created lazily by speak or
 * prepare. Its asynchronous init callback then applies the current locale, picks a voice, speaks
 * any text that arrived early and resolves the promises parked by prepare. Each utterance requests
 * transient ducking audio focus and takes an id from a running counter, and focus is released when
 * that newest id ends. setLanguage and stop act on whichever engine exists.
 */
package nl.selrezo.navmigo.speech

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.util.Locale

// Navmigo stemgenerator: gebruikt bij voorkeur de Google-motor
// (com.google.android.tts) in de taal van de app, met audio-attributen
// voor navigatie-aanwijzingen.
class NavmigoSpeechModule : Module() {

  private var tts: TextToSpeech? = null
  private var engine: String? = null
  /**
   * Set by onInit on success; failed is set on an unsuccessful init, and prepare answers at once
   * when either is true.
   */
  private var ready = false
  private var failed = false
  /**
   * Holds the result of applyLanguage ("ok", "missing-data" or "not-supported"), or "unknown"
   * before any language has been applied.
   */
  private var voice: String = "unknown"
  private var voiceName: String? = null
  /**
   * Only the latest text is kept, so a second speak before init replaces the first.
   */
  private var pendingText: String? = null
  private var locale: Locale = Locale("nl", "NL")
  private var focus: AudioFocusRequest? = null
  /**
   * Post-incremented per utterance, so counter - 1 is the id of the newest one; after two speak
   * calls the ids are navmigo-0 and navmigo-1, counter is 2, and only navmigo-1 ending releases
   * focus.
   */
  private var counter = 0
  private val waiting = mutableListOf<Promise>()
  private val attributes = AudioAttributes.Builder()
    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
    .build()

  override fun definition() = ModuleDefinition {
    Name("NavmigoSpeech")

    OnDestroy {
      tts?.shutdown()
      tts = null
    }

    Function("setLanguage") { tag: String ->
      val next = Locale.forLanguageTag(tag)
      // Skips tags that parse to no language and the locale already in use; before init the new
      // locale is only stored and onInit applies it.
      if (next.language.isNotEmpty() && next != locale) {
        locale = next
        // Stops the current utterance so it does not finish in the old language.
        tts?.stop()
        if (ready) applyLanguage()
      }
    }

    Function("speak") { text: String ->
      ensure()
      if (ready) say(text) else pendingText = text
    }

    Function("stop") {
      pendingText = null
      tts?.stop()
      releaseFocus()
    }

    // Opent de installer voor stemgegevens, met de Play Store als terugval.
    Function("installVoice") {
      val activity = appContext.currentActivity
      val context: Context = activity ?: getContext()
      val install = Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA)
      // Restricts the installer intent to the chosen engine's package; with no engine known, any
      // handler may answer.
      engine?.let { install.setPackage(it) }
      // Starting an activity from a non-activity context needs a new task.
      if (activity == null) install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      try {
        context.startActivity(install)
      } catch (_: ActivityNotFoundException) {
        val shop = Intent(
          Intent.ACTION_VIEW,
          Uri.parse("market://details?id=$GOOGLE")
        )
        if (activity == null) shop.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
          context.startActivity(shop)
        } catch (_: ActivityNotFoundException) {
          // geen winkel beschikbaar
        }
      }
    }

    AsyncFunction("prepare") { promise: Promise ->
      ensure()
      // Promises added here are resolved all at once at the end of onInit.
      if (ready || failed) promise.resolve(info()) else waiting.add(promise)
    }
  }

  private fun getContext(): Context =
    appContext.reactContext ?: throw IllegalStateException("Geen context")

  private fun getAudio(): AudioManager =
    getContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager

  private fun info() = mapOf(
    "engine" to engine,
    "voice" to if (failed) "unknown" else voice,
    "voiceName" to voiceName
  )

  private fun ensure() {
    if (tts != null) return
    // Gebruik de Google-motor als die geïnstalleerd is, anders de standaardmotor.
    val engines = try {
      getContext().packageManager
        .queryIntentServices(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0)
        .map { it.serviceInfo.packageName }
    } catch (e: Exception) {
      emptyList<String>()
    }
    engine = if (engines.contains(GOOGLE)) GOOGLE else null
    val initListener = TextToSpeech.OnInitListener { onInit(it) }
    val current = engine
    tts = if (current != null) {
      TextToSpeech(getContext(), initListener, current)
    } else {
      TextToSpeech(getContext(), initListener)
    }
  }

  private fun onInit(status: Int) {
    val speech = tts
    if (status == TextToSpeech.SUCCESS && speech != null) {
      // With no preferred engine, records the system default engine's package for info and
      // installVoice.
      if (engine == null) engine = speech.defaultEngine
      speech.setAudioAttributes(attributes)
      applyLanguage()
      speech.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String?) {}
        // Focus is released on every way the latest utterance can end; one flushed by a newer
        // utterance leaves the newer one's focus in place.
        override fun onDone(utteranceId: String?) = ended(utteranceId)
        @Deprecated("Deprecated in Java")
        override fun onError(utteranceId: String?) = ended(utteranceId)
        override fun onStop(utteranceId: String?, interrupted: Boolean) = ended(utteranceId)
        private fun ended(utteranceId: String?) { if (utteranceId == "navmigo-${counter - 1}") releaseFocus() }
      })
      ready = true
      // Runs after applyLanguage, so early text is spoken with the selected voice.
      pendingText?.let { say(it) }
      pendingText = null
    } else {
      failed = true
    }
    // Runs on success and on failure alike, so prepare never stays unresolved once init reports
    // back.
    waiting.forEach { it.resolve(info()) }
    waiting.clear()
  }

  private fun applyLanguage() {
    val speech = tts ?: return
    voiceName = null
    // Every other result, such as a language or country match, counts as "ok".
    voice = when (speech.isLanguageAvailable(locale)) {
      TextToSpeech.LANG_MISSING_DATA -> "missing-data"
      TextToSpeech.LANG_NOT_SUPPORTED -> "not-supported"
      else -> "ok"
    }
    // On a missing or unsupported language, the engine keeps its previous language and voice.
    if (voice != "ok") return
    speech.setLanguage(locale)
    // Kies de beste geïnstalleerde stem voor de taal: offline eerst,
    // dan hetzelfde land, dan de hoogste kwaliteit.
    val voices = try {
      speech.voices
        ?.filter {
          // Keeps voices of the same language whose data is installed, in any country.
          it.locale.language == locale.language && !it.features.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)
        }
        ?.sortedWith(
          compareBy(
            { it.isNetworkConnectionRequired },
            { it.locale.country != locale.country },
            { -it.quality }
          )
        )
    } catch (e: Exception) {
      null
    }
    // Booleans sort false first, so an offline nl-BE voice beats a networked nl-NL one, and among
    // two offline nl-NL voices the higher quality wins through the negated value.
    voices?.firstOrNull()?.let {
      speech.setVoice(it)
      voiceName = it.name
    }
  }

  private fun say(text: String) {
    val speech = tts ?: return
    requestFocus()
    // QUEUE_FLUSH drops whatever is playing or queued, and the post-increment gives this utterance
    // the counter's old value as its id.
    speech.speak(text, TextToSpeech.QUEUE_FLUSH, Bundle(), "navmigo-${counter++}")
  }

  private fun requestFocus() {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
          .setAudioAttributes(attributes)
          .build()
        // Kept so that releaseFocus can abandon the same request object.
        focus = request
        getAudio().requestAudioFocus(request)
      } else {
        // Pre-O focus is requested without a listener; the matching abandon call also passes null.
        @Suppress("DEPRECATION")
        getAudio().requestAudioFocus(
          null,
          AudioManager.STREAM_MUSIC,
          AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
        )
      }
    } catch (e: Exception) {
      // fouten bij het aanvragen van focus negeren
    }
  }

  private fun releaseFocus() {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        focus?.let { getAudio().abandonAudioFocusRequest(it) }
        focus = null
      } else {
        @Suppress("DEPRECATION")
        getAudio().abandonAudioFocus(null)
      }
    } catch (e: Exception) {
      // opruimen best effort
    }
  }

  companion object {
    private const val GOOGLE = "com.google.android.tts"
  }
}

// Stand-in for the Expo modules runtime (the host): the base class of a module. The host sets
// appContext and onEvent, then runs the definition.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
    lateinit var appContext: AppContext
    var onEvent: ((String, Map<String, Any?>?) -> Unit)? = null

    fun sendEvent(name: String, body: Map<String, Any?>? = emptyMap()) {
        onEvent?.invoke(name, body)
    }

    abstract fun definition(): ModuleDefinitionData
}

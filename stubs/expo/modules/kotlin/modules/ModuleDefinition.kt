// Stand-in for the Expo modules runtime (the host): the module definition DSL, and what the host
// reads from it to run OnCreate / OnDestroy and to call functions by name.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)

@Suppress("FunctionName")
class ModuleDefinitionData {
    var name = ""
    val events = mutableListOf<String>()
    var onCreate: () -> Unit = {}
    var onDestroy: () -> Unit = {}
    val functions = LinkedHashMap<String, (List<Any?>) -> Any?>()
    val asyncFunctions = LinkedHashMap<String, (Promise) -> Unit>()

    fun Name(name: String) { this.name = name }
    fun Events(vararg names: String) { events += names }
    fun OnCreate(body: () -> Unit) { onCreate = body }
    fun OnDestroy(body: () -> Unit) { onDestroy = body }

    // The forms with arguments are member extensions, so that a lambda without parameters takes
    // the form without arguments.
    fun <R> Function(name: String, body: () -> R) { functions[name] = { body() } }
    inline fun <R, reified P0> ModuleDefinitionData.Function(name: String, crossinline body: (P0) -> R) {
        functions[name] = { a -> body(a[0] as P0) }
    }
    inline fun <R, reified P0, reified P1> ModuleDefinitionData.Function(name: String, crossinline body: (P0, P1) -> R) {
        functions[name] = { a -> body(a[0] as P0, a[1] as P1) }
    }
    inline fun <R, reified P0, reified P1, reified P2> ModuleDefinitionData.Function(name: String, crossinline body: (P0, P1, P2) -> R) {
        functions[name] = { a -> body(a[0] as P0, a[1] as P1, a[2] as P2) }
    }
    inline fun <R, reified P0, reified P1, reified P2, reified P3, reified P4> ModuleDefinitionData.Function(
        name: String, crossinline body: (P0, P1, P2, P3, P4) -> R,
    ) {
        functions[name] = { a -> body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4) }
    }
    fun AsyncFunction(name: String, body: (Promise) -> Unit) { asyncFunctions[name] = body }

    /** The host's call of a function by name; an AsyncFunction gets the promise last. */
    fun call(name: String, vararg args: Any?): Any? {
        val function = functions[name] ?: return asyncFunctions.getValue(name)(args.last() as Promise)
        return function(args.toList())
    }
}

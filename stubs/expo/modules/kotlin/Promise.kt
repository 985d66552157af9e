// Stand-in for the Expo modules runtime (the host): the promise an AsyncFunction settles.
package expo.modules.kotlin

fun interface Promise {
    fun resolve(value: Any?)
}

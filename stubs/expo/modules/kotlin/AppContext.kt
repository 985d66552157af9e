// Stand-in for the Expo modules runtime (the host, not served as a Maven package): the app context
// that Expo hands to each module.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?, val currentActivity: Activity? = null)

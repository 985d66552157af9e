// Stand-in for Google Nearby Connections (a Google Play services device service, not served):
// every client made in this process shares one medium, so a second client can play another phone.
package com.google.android.gms.nearby

import android.content.Context
import com.google.android.gms.nearby.connection.ConnectionsClient

object Nearby {
    @JvmStatic
    fun getConnectionsClient(context: Context) = ConnectionsClient(context.applicationContext)
}

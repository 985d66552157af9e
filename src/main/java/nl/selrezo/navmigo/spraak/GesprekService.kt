/*
 * Each start command rebuilds the ongoing call notification from the intent's string extras
 * "kanaal", "titel", "tekst", "demp" and "ophangen", then puts the service in the foreground with
 * it. From Android O it first creates a low-importance channel, and from Q it declares the
 * microphone foreground type. Binding is refused, the service is not restarted after its process
 * dies, and destroying it removes the notification.
 */
package nl.selrezo.navmigo.spraak

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.os.Build
import android.os.IBinder

/**
 * Foreground service voor het lopende gesprek: een melding met titel, tekst en de knoppen dempen en
 * ophangen, die hun broadcast binnen de app naar [NavmigoSpraakModule] sturen.
 */
class GesprekService : Service() {
    /**
     * Returning null means the service can only be started, not bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Without a "kanaal" extra, the channel is named "Gesprek".
            val kanaal = NotificationChannel(KANAAL, intent?.getStringExtra("kanaal") ?: "Gesprek",
                NotificationManager.IMPORTANCE_LOW)
            // If the manager is null, no channel is created, but the builder still uses the
            // channel id.
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(kanaal)
            Notification.Builder(this, KANAAL)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this)
        }
        // A missing extra leaves the title, text or button label null.
        val melding = builder
            .setSmallIcon(applicationInfo.icon)
            .setContentTitle(intent?.getStringExtra("titel"))
            .setContentText(intent?.getStringExtra("tekst"))
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_CALL)
            .addAction(knop("nl.selrezo.navmigo.spraak.DEMP", intent?.getStringExtra("demp"), 1))
            .addAction(knop("nl.selrezo.navmigo.spraak.OPHANGEN", intent?.getStringExtra("ophangen"), 2))
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q the foreground type is passed explicitly, and microphone is the type for
            // capturing sound during the call.
            startForeground(MELDING, melding, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(MELDING, melding)
        }
        // After the process is killed, the service is not recreated unless it is started again.
        return START_NOT_STICKY
    }

    /** Een knop die zijn broadcast alleen binnen de app verstuurt. */
    private fun knop(actie: String, label: String?, code: Int): Notification.Action {
        // The distinct request codes 1 and 2 keep the two broadcasts apart. setPackage limits
        // delivery to this app, and FLAG_IMMUTABLE stops whoever holds the PendingIntent from
        // changing it.
        val bedoeling = PendingIntent.getBroadcast(this, code, Intent(actie).setPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return Notification.Action.Builder(Icon.createWithResource(this, applicationInfo.icon), label, bedoeling)
            .build()
    }

    override fun onDestroy() {
        // Removes the notification together with the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    private companion object {
        const val KANAAL = "navmigo-gesprek"
        /**
         * startForeground rejects notification id 0, so this must stay non-zero.
         */
        const val MELDING = 1
    }
}

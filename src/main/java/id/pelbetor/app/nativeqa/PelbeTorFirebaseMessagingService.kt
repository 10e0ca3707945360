/*
 * Receives Firebase Cloud Messaging callbacks. New registration tokens are saved through
 * NativePushState. Each incoming message becomes a high-priority notification on the
 * pelbetor_reminders_v1 channel. Tapping it opens MainActivity, carrying a target URL in
 * EXTRA_TARGET_URL. That URL is kept only when it is an https pelbetor.id link; otherwise the
 * notification center page is used.
 */
package id.pelbetor.app.nativeqa

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class PelbeTorFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "PelbeTorFCM"
        private const val NOTIFICATION_CHANNEL_ID = "pelbetor_reminders_v1"
        private const val NOTIFICATION_CHANNEL_NAME = "Pengingat PelbeTor"
        /**
         * This is public so that the activity receiving the tap intent can read the extra by the
         * same key.
         */
        const val EXTRA_TARGET_URL = "id.pelbetor.app.nativeqa.extra.TARGET_URL"
        private const val NOTIFICATION_CENTER_URL = "https://pelbetor.id/notifikasi.html"
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        NativePushState.saveFcmToken(this, token)
        val appIsDebuggable = (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // Token FCM adalah credential registrasi; hanya dicatat ke log pada build debug.
        if (appIsDebuggable) {
            Log.d(TAG, "FCM_NEW_TOKEN=$token")
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        Log.d(TAG, "FCM message received. from=${message.from ?: "unknown"}")
        // The notification payload wins over the data fields, and a fixed default is used when
        // neither is present. The body line below follows the same order.
        val title = message.notification?.title ?: message.data["title"] ?: "PelbeTor"
        val body = message.notification?.body ?: message.data["body"] ?: "Ada pemberitahuan baru untukmu."
        // Only https links on pelbetor.id are kept; anything else, or no link, opens the
        // notification center.
        val target = trustedInternalUrl(message.data["url"] ?: message.data["target_url"]) ?: NOTIFICATION_CENTER_URL
        showNotification(title, body, target)
    }

    private fun showNotification(title: String, body: String, targetUrl: String) {
        // The channel is created before posting on every message. Creating an existing channel
        // again with the same values has no effect.
        createNotificationChannel()
        // On Android 13 and later, without POST_NOTIFICATIONS the message is only logged and no
        // notification is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.w(TAG, "FCM diterima tetapi izin notifikasi Android belum aktif.")
            return
        }

        val openIntent = Intent(this, MainActivity::class.java).apply {
            // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity at the top receives this
            // intent through onNewIntent instead of a new instance being started.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_TARGET_URL, targetUrl)
        }
        // The request code follows the target URL, so FLAG_UPDATE_CURRENT never hands an older
        // notification the target URL of a newer one.
        val pendingIntent = PendingIntent.getActivity(
            this,
            targetUrl.hashCode(),
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_pelbetor)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        NotificationManagerCompat.from(this)
            .notify((System.currentTimeMillis() and 0x7fffffff).toInt(), notification)
    }

    private fun createNotificationChannel() {
        // Channels exist only from Android 8 (API 26), so older versions skip this step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            NOTIFICATION_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Pengingat agenda dan pemberitahuan PelbeTor."
        }
        manager.createNotificationChannel(channel)
    }

    private fun trustedInternalUrl(value: String?): String? {
        if (value.isNullOrBlank()) return null
        val uri = runCatching { Uri.parse(value) }.getOrNull() ?: return null
        return if (uri.scheme == "https" && uri.host == "pelbetor.id") uri.toString() else null
    }
}

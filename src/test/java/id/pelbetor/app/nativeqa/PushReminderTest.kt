/*
 * Drives the Firebase messaging service directly with built RemoteMessages, against Robolectric's
 * notification manager, checking how a new token reaches trusted pages and how reminders are
 * posted and tapped. A reminder's data map carries title, body and url; the url becomes the tap
 * target only when it is a trusted PelbeTor URL, and otherwise the notification centre page opens.
 */
package id.pelbetor.app.nativeqa

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushReminderTest {
    /**
     * The service is created on its own; posting reminders needs no running activity.
     */
    private val service = Robolectric.buildService(PelbeTorFirebaseMessagingService::class.java).create().get()
    private val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))

    private fun receive(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("reminders@pelbetor").setData(mapOf(*data)).build())

    @Test
    fun tokenReachesEachTrustedPage() {
        val webView = launch().get().webView()
        val page = shadowOf(webView)
        fun finish(url: String): JSONObject {
            page.webViewClient.onPageFinished(webView, url)
            return page.lastEvent("pelbetor-native-push")
        }

        val before = finish("https://pelbetor.id/")
        assertEquals("android", before.getString("platform"))
        // With no token stored yet, fcmToken is sent as JSON null, not left out.
        assertTrue(before.isNull("fcmToken"))
        // The spaces around the token are trimmed before storing, as the next event shows
        // "token-1".
        service.onNewToken("  token-1  ")
        val after = finish("https://pelbetor.id/agenda.html")
        assertEquals("token-1", after.getString("fcmToken"))
        // The installation id stays the same across a token change.
        assertEquals(before.getString("installationId"), after.getString("installationId"))

        val lastScript = page.lastEvaluatedJavascript
        page.webViewClient.onPageFinished(webView, "https://evil.example/")
        // An untrusted page gets no push event, so the very same script object is still the last
        // one.
        assertSame(lastScript, page.lastEvaluatedJavascript)
    }

    @Test
    fun reminderOpensItsTrustedTarget() {
        val controller = launch()
        receive("title" to "Agenda", "body" to "Rapat jam 9", "url" to "https://pelbetor.id/agenda.html")
        val notification = notifications.allNotifications.single()
        assertEquals("pelbetor_reminders_v1", notification.channelId)
        assertEquals("Agenda", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Rapat jam 9", notification.extras.getString(Notification.EXTRA_TEXT))

        // A newer reminder leaves the older one's target as it was.
        receive("url" to "https://pelbetor.id/tugas.html")
        val tap = shadowOf(notification.contentIntent).savedIntent
        // Explicitly aimed at MainActivity, so a running activity gets it through onNewIntent.
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        controller.newIntent(tap)
        assertEquals("https://pelbetor.id/agenda.html", shadowOf(controller.get().webView()).lastLoadedUrl)
    }

    @Test
    fun untrustedTargetOpensTheNotificationCentre() {
        launch()
        // Only a prefix of the host matches, so the target falls back to notifikasi.html, and with
        // no title the default PelbeTor is shown.
        receive("url" to "https://pelbetor.id.evil.example/")
        val notification = notifications.allNotifications.single()
        assertEquals("PelbeTor", notification.extras.getString(Notification.EXTRA_TITLE))
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals("https://pelbetor.id/notifikasi.html", tap.getStringExtra(PelbeTorFirebaseMessagingService.EXTRA_TARGET_URL))
    }

    @Test
    fun withoutPermissionTheAppAsksAndNothingIsPosted() {
        val activity = launch(notificationsAllowed = false).get()
        // onCreate asked for POST_NOTIFICATIONS because launch left it ungranted.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        receive("title" to "Agenda")
        // Without the permission the service posts nothing at all.
        assertTrue(notifications.allNotifications.isEmpty())
    }
}

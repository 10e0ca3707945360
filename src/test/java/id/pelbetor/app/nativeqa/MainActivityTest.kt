/*
 * Robolectric tests of MainActivity's link handling, start target, file chooser and camera
 * permission, plus helpers the other test classes share. launch fully starts the activity from the
 * launcher intent or a given one, first granting the notification permission unless told not to;
 * webView digs the WebView out of the content view, since MainActivity keeps it in a private
 * field; lastEvent parses the detail JSON back out of dispatchEvent's script. The private classes
 * at the end implement the WebView's request, file chooser parameters and permission request, so
 * the clients' callbacks can be called directly and their answers recorded.
 */
package id.pelbetor.app.nativeqa

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

fun launch(intent: Intent? = null, notificationsAllowed: Boolean = true): ActivityController<MainActivity> {
    val context = RuntimeEnvironment.getApplication()
    // Left ungranted, onCreate's check takes the branch that asks for the permission on API 33 and
    // up, which withoutPermissionTheAppAsksAndNothingIsPosted relies on.
    if (notificationsAllowed) shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)
    return Robolectric.buildActivity(MainActivity::class.java, intent ?: launcher).setup()
}

/**
 * MainActivity sets the WebView itself as its content view, so it is the first and only child of
 * android.R.id.content.
 */
fun MainActivity.webView(): WebView = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

/**
 * The extra a tapped reminder carries; MainActivity reads it in onCreate and onNewIntent and loads
 * it only if trusted.
 */
fun targetIntent(url: String) = Intent().putExtra(PelbeTorFirebaseMessagingService.EXTRA_TARGET_URL, url)

/** The detail of the last script the page ran, which must be the event of this name. */
fun ShadowWebView.lastEvent(name: String): JSONObject {
    val script = lastEvaluatedJavascript
    assertTrue(script, script.startsWith("window.dispatchEvent(new CustomEvent(\"$name\", {detail: "))
    // Keeps the text between the fixed prefix and the closing "}))" that dispatchEvent writes; a
    // change to that script's shape must change this parse too.
    return JSONObject(script.substringAfter("{detail: ").removeSuffix("}))"))
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startLoadsHomeWithClientsAndBridge() {
        val webView = launch().get().webView()
        val shadow = shadowOf(webView)
        // No target extra in the launcher intent, so HOME_URL is loaded.
        assertEquals("https://pelbetor.id/", shadow.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(shadow.webViewClient is MainActivityWebViewClient)
        assertTrue(shadow.webChromeClient is MainActivityWebChromeClient)
        assertTrue(shadow.getJavascriptInterface("PelbeTorBiometric") is PelbeTorBiometricBridge)
    }

    @Test
    fun targetUrlOpensOnlyWhenTrusted() {
        assertEquals("https://pelbetor.id/agenda.html", shadowOf(launch(targetIntent("https://pelbetor.id/agenda.html")).get().webView()).lastLoadedUrl)
        // An untrusted target is ignored and the start falls back to HOME_URL.
        assertEquals("https://pelbetor.id/", shadowOf(launch(targetIntent("https://evil.example/")).get().webView()).lastLoadedUrl)

        val controller = launch()
        val shadow = shadowOf(controller.get().webView())
        controller.newIntent(targetIntent("http://pelbetor.id/agenda.html"))
        // Plain http fails the https check, so onNewIntent loads nothing and the home page stays
        // last loaded.
        assertEquals("https://pelbetor.id/", shadow.lastLoadedUrl)
        controller.newIntent(targetIntent("https://pelbetor.id/notifikasi.html"))
        assertEquals("https://pelbetor.id/notifikasi.html", shadow.lastLoadedUrl)
    }

    @Test
    fun onlyPelbetorOverHttpsStaysInsideAndTrusted() {
        val activity = launch().get()
        val webView = activity.webView()
        val client = shadowOf(webView).webViewClient
        // true means the client handled the link itself by sending it out; false lets the WebView
        // load it.
        fun navigate(url: String) = client.shouldOverrideUrlLoading(webView, Request(Uri.parse(url)))

        assertFalse(navigate("https://pelbetor.id/vault.html"))
        assertNull(shadowOf(activity).nextStartedActivity)
        // A foreign host, plain http, a subdomain and a mailto link all leave the app: the host
        // must be exactly pelbetor.id and the scheme https.
        for (url in listOf("https://evil.example/", "http://pelbetor.id/", "https://sub.pelbetor.id/", "mailto:a@pelbetor.id")) {
            assertTrue(navigate(url))
            val started = shadowOf(activity).nextStartedActivity
            // Each one goes to openExternal as ACTION_VIEW with the same URI.
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(url, started.dataString)
        }
        // No app for the link: logged, still handled.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(navigate("https://evil.example/"))

        client.onPageFinished(webView, "https://pelbetor.id/")
        assertTrue(activity.trustedPageActive)
        // The flag is set when a trusted page finishes and cleared when any other starts; this
        // host only begins with pelbetor.id, so it is untrusted.
        client.onPageStarted(webView, "https://pelbetor.id.evil.example/", null)
        assertFalse(activity.trustedPageActive)
    }

    @Test
    fun fileChooserAnswersPickedFilesOrNull() {
        val activity = launch().get()
        val webView = activity.webView()
        val chrome = shadowOf(webView).webChromeClient
        val answers = mutableListOf<List<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { answers.add(it?.toList()) }
        val first = Uri.parse("content://docs/1")
        val second = Uri.parse("content://docs/2")
        val documents = ComponentName("com.example.documents", "Picker")
        shadowOf(activity.packageManager).addActivityIfNotPresent(documents)
        // Gives the ACTION_OPEN_DOCUMENT intent an activity to resolve to.
        shadowOf(activity.packageManager).addIntentFilterForActivity(
            documents,
            IntentFilter(Intent.ACTION_OPEN_DOCUMENT, "*/*").apply { addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_OPENABLE) },
        )

        fun pick(mode: Int, result: Int, data: Intent?): Intent {
            assertTrue(chrome.onShowFileChooser(webView, callback, Params(mode, arrayOf("image/*, .PDF"))))
            val chooser = shadowOf(activity).nextStartedActivityForResult
            // 19270 is FILE_CHOOSER_REQUEST, the only code onActivityResult acts on.
            assertEquals(19270, chooser.requestCode)
            // Delivers the picker's answer to onActivityResult, which hands it to the callback and
            // clears it.
            shadowOf(activity).receiveResult(chooser.intent, result, data)
            // The chooser wraps the actual document intent in EXTRA_INTENT.
            return chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        }

        val single = pick(FileChooserParams.MODE_OPEN, Activity.RESULT_OK, Intent().setData(first))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, single.action)
        // ".PDF" is lower-cased, stripped of its dot and mapped by MimeTypeMap to application/pdf;
        // first-seen order is kept.
        assertArrayEquals(arrayOf("image/*", "application/pdf"), single.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertFalse(single.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true))
        val clip = ClipData.newRawUri(null, first).apply { addItem(ClipData.Item(second)) }
        // Several files come back as ClipData, which onActivityResult reads before the data URI.
        val multiple = pick(FileChooserParams.MODE_OPEN_MULTIPLE, Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertTrue(multiple.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        pick(FileChooserParams.MODE_OPEN, Activity.RESULT_CANCELED, null)
        // A cancelled pick answers null, as the WebView expects; each answer also clears
        // filePathCallback.
        assertEquals(listOf(listOf(first), listOf(first, second), null), answers)
        assertNull(activity.filePathCallback)
    }

    @Test
    fun acceptTypesAreNormalized() {
        val activity = launch().get()
        assertEquals(
            listOf("image/*", "application/pdf"),
            activity.normalizeFileChooserMimeTypes(arrayOf(" IMAGE/* , .PDF", "", "image/*", " , ")),
        )
        assertEquals(listOf("*/*"), activity.normalizeFileChooserMimeTypes(arrayOf("", " ")))
        assertEquals(listOf("*/*"), activity.normalizeFileChooserMimeTypes(null))
    }

    @Test
    fun cameraIsGrantedOnlyToPelbetorVideoAfterPermission() {
        val activity = launch().get()
        val chrome = shadowOf(activity.webView()).webChromeClient
        val video = PermissionRequest.RESOURCE_VIDEO_CAPTURE

        // Android's answer to the permission dialog that the chrome client opened.
        fun answerCameraDialog(result: Int) {
            // The permission request shows up as an activity started for result with 19273,
            // CAMERA_PERMISSION_REQUEST; answering it with the names and results extras runs
            // onRequestPermissionsResult.
            val dialog = shadowOf(activity).nextStartedActivityForResult
            assertEquals(19273, dialog.requestCode)
            shadowOf(activity).receiveResult(
                dialog.intent,
                Activity.RESULT_OK,
                Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.CAMERA))
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result)),
            )
        }

        val granted = Permission("https://pelbetor.id", video)
        chrome.onPermissionRequest(granted)
        // Still unanswered: the chrome client keeps it in pendingCameraRequest until the dialog
        // returns.
        assertNull(granted.answer)
        answerCameraDialog(PackageManager.PERMISSION_GRANTED)
        // Only video capture is granted, as onRequestPermissionsResult passes
        // RESOURCE_VIDEO_CAPTURE alone.
        assertEquals(listOf(video), granted.answer)

        val refused = Permission("https://pelbetor.id", video)
        chrome.onPermissionRequest(refused)
        answerCameraDialog(PackageManager.PERMISSION_DENIED)
        // A refused dialog calls deny, recorded as an empty list.
        assertEquals(emptyList<String>(), refused.answer)

        val cancelled = Permission("https://pelbetor.id", video)
        chrome.onPermissionRequest(cancelled)
        chrome.onPermissionRequestCanceled(cancelled)
        // Cancelling drops the pending request, so a later dialog answer finds nothing to grant.
        assertNull(activity.pendingCameraRequest)

        val otherOrigin = Permission("https://evil.example", video)
        val audio = Permission("https://pelbetor.id", PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(otherOrigin)
        chrome.onPermissionRequest(audio)
        // Another origin or a request for audio is denied straight away, with no dialog answered.
        assertEquals(emptyList<String>(), otherOrigin.answer)
        assertEquals(emptyList<String>(), audio.answer)
    }

    /**
     * A main-frame GET with a user gesture; only the URL changes between navigations.
     */
    private class Request(private val uri: Uri) : WebResourceRequest {
        override fun getUrl() = uri
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * createIntent returns a bare Intent, so the action, MIME types and multiple flag that pick
     * checks must be set by the chrome client itself.
     */
    private class Params(private val mode: Int, private val types: Array<String>) : FileChooserParams() {
        override fun getMode() = mode
        override fun getAcceptTypes() = types
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent()
    }

    /** answer: the granted resources, empty when denied, null while unanswered. */
    private class Permission(origin: String, private vararg val resources: String) : PermissionRequest() {
        private val originUri = Uri.parse(origin)
        var answer: List<String>? = null
        override fun getOrigin() = originUri
        override fun getResources() = arrayOf(*resources)
        override fun grant(granted: Array<String>) {
            answer = granted.toList()
        }
        override fun deny() {
            answer = emptyList()
        }
    }
}

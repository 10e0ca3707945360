package id.pelbetor.app.nativeqa

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebView

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import org.json.JSONObject

/**
 * Shows the PelbeTor web app and lends the page its native parts: file chooser, camera, the
 * Security Vault fingerprint bridge and push registration.
 */
class MainActivity : FragmentActivity() {

    companion object {
        private const val TAG = "PelbeTorMain"
        private const val HOME_URL = "https://pelbetor.id/"
        // Request codes the chrome client uses for the document picker and the camera permission.
        const val FILE_CHOOSER_REQUEST = 19270
        const val CAMERA_PERMISSION_REQUEST = 19273
        private const val NOTIFICATION_PERMISSION_REQUEST = 19274
    }

    var filePathCallback: ValueCallback<Array<Uri>>? = null
    var pendingCameraRequest: PermissionRequest? = null
    var trustedPageActive = false

    private lateinit var webView: WebView
    private lateinit var biometricBridge: PelbeTorBiometricBridge

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        setContentView(webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = MainActivityWebViewClient(this)
        webView.webChromeClient = MainActivityWebChromeClient(this)
        biometricBridge = PelbeTorBiometricBridge(this, { trustedPageActive }) { requestId, success, code, payload ->
            val detail = JSONObject()
                .put("requestId", requestId)
                .put("success", success)
                .put("code", code)
                .put("payload", payload ?: JSONObject.NULL)
            // Checked on the UI thread when the result is delivered, not when the request began.
            runOnUiThread { if (trustedPageActive) dispatchEvent(webView, "pelbetor-biometric-result", detail) }
        }
        webView.addJavascriptInterface(biometricBridge, "PelbeTorBiometric")
        webView.loadUrl(targetUrl(intent) ?: HOME_URL)

        // The messaging service drops reminders while this permission is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFICATION_PERMISSION_REQUEST)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A running activity keeps its page unless the intent carries a trusted target.
        targetUrl(intent)?.let(webView::loadUrl)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != FILE_CHOOSER_REQUEST) return
        // Several picked files come as ClipData, a single one as the data URI.
        val clip = data?.clipData
        val uris = when {
            resultCode != RESULT_OK -> null
            clip != null -> Array(clip.itemCount) { clip.getItemAt(it).uri }
            else -> data?.data?.let { arrayOf(it) }
        }
        filePathCallback?.onReceiveValue(uris)
        filePathCallback = null
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != CAMERA_PERMISSION_REQUEST) return
        val request = pendingCameraRequest ?: return
        pendingCameraRequest = null
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        } else {
            request.deny()
        }
    }

    override fun onDestroy() {
        biometricBridge.cancelActivePrompt()
        super.onDestroy()
    }

    fun isTrustedPelbeTorUrl(url: String?): Boolean {
        val uri = url?.let(Uri::parse) ?: return false
        return uri.scheme == "https" && uri.host == "pelbetor.id"
    }

    /** Always handled: a link no app can open is only logged. */
    fun openExternal(uri: Uri): Boolean {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (error: ActivityNotFoundException) {
            Log.w(TAG, "No app opens the external link: ${error.message}")
        }
        return true
    }

    /**
     * The page's accept values split on commas, trimmed and lower-cased; extensions such as ".pdf"
     * become MIME types (unknown ones are dropped), blanks and repeats go. None left gives any type.
     */
    fun normalizeFileChooserMimeTypes(acceptTypes: Array<String>?): List<String> {
        return acceptTypes.orEmpty()
            .flatMap { it.split(',') }
            .map { it.trim().lowercase() }
            .mapNotNull { if (it.startsWith('.')) MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.drop(1)) else it }
            .filter { it.isNotEmpty() }
            .distinct()
            .ifEmpty { listOf("*/*") }
    }

    /** Tells a trusted page this installation's id and stored FCM token (null when none). */
    fun syncNativePushRegistrationIntoWeb(view: WebView?) {
        if (view == null || !trustedPageActive) return
        val detail = JSONObject()
            .put("platform", "android")
            .put("installationId", NativePushState.installationId(this))
            .put("fcmToken", NativePushState.fcmToken(this) ?: JSONObject.NULL)
        dispatchEvent(view, "pelbetor-native-push", detail)
    }

    private fun dispatchEvent(view: WebView, name: String, detail: JSONObject) {
        view.evaluateJavascript("window.dispatchEvent(new CustomEvent(\"$name\", {detail: $detail}))", null)
    }

    private fun targetUrl(intent: Intent?): String? =
        intent?.getStringExtra(PelbeTorFirebaseMessagingService.EXTRA_TARGET_URL)?.takeIf(::isTrustedPelbeTorUrl)
}

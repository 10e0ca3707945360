/*
 * Bridges a WebView page's file-input and camera requests to Android, keeping their pending
 * callbacks in fields of the given MainActivity. A file chooser request stores its callback in
 * activity.filePathCallback and starts a document picker under FILE_CHOOSER_REQUEST, trying
 * ACTION_OPEN_DOCUMENT before ACTION_GET_CONTENT. A camera request from the https pelbetor.id
 * origin is granted at once when CAMERA is already held. Otherwise it waits in
 * activity.pendingCameraRequest while the runtime permission is asked under
 * CAMERA_PERMISSION_REQUEST.
 */
package id.pelbetor.app.nativeqa

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.core.content.ContextCompat

class MainActivityWebChromeClient(private val activity: MainActivity) : WebChromeClient() {

    override fun onShowFileChooser(
        webView: WebView?,
        callback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?,
    ): Boolean {
        // An earlier chooser callback that is still pending is answered with null before it is
        // replaced, so the page that opened it is not left waiting.
        activity.filePathCallback?.onReceiveValue(null)
        // Returning false tells the WebView this chooser was not handled.
        if (callback == null) return false

        activity.filePathCallback = callback
        return try {
            val mimeTypes = activity.normalizeFileChooserMimeTypes(fileChooserParams?.acceptTypes)
            val allowMultiple = fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE
            // Because of the short-circuit ||, GET_CONTENT is tried only when no activity resolves
            // the OPEN_DOCUMENT intent.
            val launched = launchPicker(activity, mimeTypes, allowMultiple, Intent.ACTION_OPEN_DOCUMENT) ||
                launchPicker(activity, mimeTypes, allowMultiple, Intent.ACTION_GET_CONTENT)
            // When neither action launches, this throws IllegalStateException, which the catch
            // below handles.
            check(launched) { "Tidak ada document provider Android yang dapat membuka file picker." }
            true
        } catch (error: Exception) {
            Log.e("PelbeTorFile", "Document picker failed safely: ${error.javaClass.simpleName}: ${error.message}")
            activity.filePathCallback?.onReceiveValue(null)
            activity.filePathCallback = null
            // Returns true even on failure, because the callback has already been answered with
            // null and cleared.
            true
        }
    }

    private fun buildIntent(mimeTypes: List<String>, allowMultiple: Boolean, action: String): Intent {
        return Intent(action).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            type = if (mimeTypes.size == 1) mimeTypes.first() else "*/*"
            if (mimeTypes.size > 1) {
                putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
            }
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
        }
    }

    private fun launchPicker(
        activity: MainActivity,
        mimeTypes: List<String>,
        allowMultiple: Boolean,
        action: String,
    ): Boolean {
        // Only ActivityNotFoundException becomes false here. Any other exception reaches the catch
        // in onShowFileChooser.
        return try {
            val intent = buildIntent(mimeTypes, allowMultiple, action)
            // The chooser itself always starts, so a missing provider is looked for on the intent.
            intent.resolveActivity(activity.packageManager) ?: throw ActivityNotFoundException("no provider")
            activity.startActivityForResult(
                Intent.createChooser(intent, "Pilih foto atau file"),
                MainActivity.FILE_CHOOSER_REQUEST,
            )
            Log.d("PelbeTorFile", "Opened Android document picker with $action; mimeTypes=${mimeTypes.joinToString()}")
            true
        } catch (error: ActivityNotFoundException) {
            Log.w("PelbeTorFile", "$action unavailable: ${error.message}")
            false
        }
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        request ?: return
        val origin = request.origin
        val trustedOrigin = origin.scheme == "https" && origin.host == "pelbetor.id"
        val requested = request.resources?.toSet().orEmpty()
        // Denied unless the origin is https pelbetor.id and every requested resource is video
        // capture; an empty request is also denied.
        if (!trustedOrigin || requested.isEmpty() || requested.any { it != PermissionRequest.RESOURCE_VIDEO_CAPTURE }) {
            request.deny()
            return
        }

        val alreadyGranted = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.CAMERA,
        ) == PackageManager.PERMISSION_GRANTED
        if (alreadyGranted) {
            // Only video capture is granted, which the check above guarantees is all that was
            // requested.
            request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
            return
        }

        // Only one camera request is kept at a time, so an older one is denied before the new one
        // takes its place and the permission prompt starts.
        activity.pendingCameraRequest?.deny()
        activity.pendingCameraRequest = request
        activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), MainActivity.CAMERA_PERMISSION_REQUEST)
    }

    override fun onPermissionRequestCanceled(request: PermissionRequest?) {
        // The check compares identity, so cancelling a request other than the pending one leaves
        // the pending one in place.
        if (activity.pendingCameraRequest === request) activity.pendingCameraRequest = null
    }
}

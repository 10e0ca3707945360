/*
 * Tracks whether the current page is trusted, both when it starts and when it finishes. After each
 * load finishes, native push registration is synced into the page.
 */
package id.pelbetor.app.nativeqa

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Navigation stays inside the WebView only for https on host pelbetor.id; every other URI is
 * handed to openExternal.
 */
class MainActivityWebViewClient(private val activity: MainActivity) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        activity.trustedPageActive = activity.isTrustedPelbeTorUrl(url)
        super.onPageStarted(view, url, favicon)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A null request or URL returns false, which lets the WebView load it.
        val uri = request?.url ?: return false
        if (uri.scheme == "https" && uri.host == "pelbetor.id") return false
        // The result of openExternal is returned, so true stops the WebView from loading the URI.
        return activity.openExternal(uri)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        activity.trustedPageActive = activity.isTrustedPelbeTorUrl(url)
        activity.syncNativePushRegistrationIntoWeb(view)
    }
}

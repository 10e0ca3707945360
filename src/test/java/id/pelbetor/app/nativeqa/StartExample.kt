package id.pelbetor.app.nativeqa

import id.pelbetor.app.nativeqa.stubs.AndroidKeyStoreStub
import java.security.Security
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * The start, with Robolectric playing Android: launches MainActivity from the launcher intent, or
 * as a tapped reminder with the URL in -Dtarget.url, and prints what the WebView shows. Not part of
 * the default test run; README gives its command.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        Security.addProvider(AndroidKeyStoreStub())
        try {
            val webView = launch(System.getProperty("target.url")?.let(::targetIntent), notificationsAllowed = false).get().webView()
            val page = shadowOf(webView)
            println("Loaded URL: ${page.lastLoadedUrl}")
            println("JavaScript interfaces: ${ReflectionHelpers.getField<Map<String, Any>>(page, "javascriptInterfaces").keys}")
        } finally {
            Security.removeProvider("AndroidKeyStore")
        }
    }
}

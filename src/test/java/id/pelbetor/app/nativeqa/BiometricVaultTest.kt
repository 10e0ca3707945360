/*
 * Drives the fingerprint bridge that MainActivity gives the page as PelbeTorBiometric, with
 * Robolectric's biometric prompt shadow playing the sensor and the in-memory keystore provider
 * registered around each test. Each test calls a bridge method as the page's script would, runs
 * the main looper so the prompt shows, answers it through the shadow, then reads the result back
 * from the last script the WebView ran, which must be the pelbetor-biometric-result event. JUnit
 * builds a new instance per test, so every test gets its own activity and bridge.
 */
package id.pelbetor.app.nativeqa

import android.hardware.biometrics.BiometricPrompt as FrameworkPrompt
import android.os.Looper
import android.util.Base64
import id.pelbetor.app.nativeqa.stubs.AndroidKeyStoreStub
import java.security.Security
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class BiometricVaultTest {
    private val user = "123e4567-e89b-42d3-a456-426614174000"
    private val binding = "binding-0001"
    /**
     * 32 bytes in URL-safe Base64 without padding or line breaks; unlock must give back this exact
     * string, as enrollThenUnlockGivesTheSameKeyToThePage compares the two.
     */
    private val vaultKey = Base64.encodeToString(ByteArray(32) { it.toByte() }, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    private val controller = launch()
    private val webView = controller.get().webView()
    private val page = shadowOf(webView)
    /**
     * The object MainActivity passed to addJavascriptInterface, so calling it here is what the
     * page's script calls.
     */
    private val bridge = page.getJavascriptInterface("PelbeTorBiometric") as PelbeTorBiometricBridge

    @Before
    fun openVaultPage() {
        // Security.addProvider does not add a second provider of a name already installed, so
        // without the @After removal the next test would keep this test's keys.
        Security.addProvider(AndroidKeyStoreStub())
        // A finished trusted page sets trustedPageActive, which statusIsReadyBeforeEnrollment
        // expects to read as ready rather than untrusted-page.
        page.webViewClient.onPageFinished(webView, "https://pelbetor.id/vault.html")
    }

    @After
    fun removeKeystore() {
        Security.removeProvider("AndroidKeyStore")
    }

    /** Lets the prompt show, then the sensor answers: success, or the error code. */
    private fun sensor(error: Int? = null) {
        // Runs the queued main-thread work so the prompt is really showing before the shadow
        // answers it.
        shadowOf(Looper.getMainLooper()).idle()
        if (error == null) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        else ShadowBiometricPrompt.authenticateCurrentSessionWithError(error, "sensor")
        // Runs the prompt callback and the runOnUiThread block that writes the result event.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Throws unless the last script is this event, so a call that delivered nothing fails here
     * instead of passing on an older event.
     */
    private fun result() = page.lastEvent("pelbetor-biometric-result")

    private fun status() = JSONObject(bridge.getStatus(user, binding))

    private fun enroll(requestId: String, error: Int? = null): JSONObject {
        bridge.enroll(requestId, user, binding, vaultKey)
        sensor(error)
        return result()
    }

    @Test
    fun statusIsReadyBeforeEnrollment() {
        val status = status()
        assertTrue(status.getBoolean("available"))
        assertFalse(status.getBoolean("enabled"))
        assertEquals("ready", status.getString("state"))
    }

    @Test
    fun enrollThenUnlockGivesTheSameKeyToThePage() {
        val enrolled = enroll("enroll-1")
        assertEquals("enroll-1", enrolled.getString("requestId"))
        assertTrue(enrolled.getBoolean("success"))
        assertEquals("enabled", enrolled.getString("code"))
        assertTrue(status().getBoolean("enabled"))

        bridge.unlock("unlock-1", user, binding)
        sensor()
        val unlocked = result()
        assertEquals("unlocked", unlocked.getString("code"))
        assertEquals(vaultKey, unlocked.getJSONObject("payload").getString("rawUnlockKey"))
    }

    @Test
    fun disableTurnsTheVaultFingerprintOff() {
        enroll("enroll-1")
        assertTrue(bridge.disable(user))
        assertFalse(status().getBoolean("enabled"))
    }

    @Test
    fun refusalsThePageReliesOn() {
        // A 16-byte key is refused before any prompt: the result is read with no sensor answer and
        // no looper run.
        bridge.enroll("short-key", user, binding, Base64.encodeToString(ByteArray(16), Base64.URL_SAFE))
        assertEquals("invalid-unlock-key", result().getString("code"))

        assertEquals("biometric-cancelled", enroll("cancelled", error = FrameworkPrompt.BIOMETRIC_ERROR_USER_CANCELED).getString("code"))
        // A cancelled enrollment stores nothing.
        assertFalse(status().getBoolean("enabled"))

        enroll("enroll-1")
        bridge.unlock("pin", user, binding)
        sensor(FrameworkPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON)
        // The negative button on unlock maps to biometric-use-pin, not biometric-cancelled.
        assertEquals("biometric-use-pin", result().getString("code"))

        // Asking with another binding reports binding-changed, and afterwards the original binding
        // no longer reads as enabled, so the mismatch ends the enrollment rather than only hiding
        // it.
        assertEquals("binding-changed", JSONObject(bridge.getStatus(user, "binding-0002")).getString("state"))
        assertFalse(status().getBoolean("enabled"))
    }

    @Test
    fun lateCancelOfAnEarlierPromptKeepsTheNewEnrollment() {
        bridge.enroll("enroll-1", user, binding, vaultKey)
        shadowOf(Looper.getMainLooper()).idle()
        // The first prompt is cancelled, but its cancellation callback is still queued on the
        // looper.
        bridge.cancelActivePrompt()
        bridge.enroll("enroll-2", user, binding, vaultKey)
        // While that cancellation is pending, a new enroll is refused at once as biometric-busy.
        assertEquals("biometric-busy", result().getString("code"))
        // Delivers the first prompt's late cancel; enroll-3 after it must still end enabled, so
        // the late callback may not touch the new session.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("enabled", enroll("enroll-3").getString("code"))
        assertTrue(status().getBoolean("enabled"))
    }

    @Test
    fun untrustedPageGetsNothing() {
        page.webViewClient.onPageStarted(webView, "https://evil.example/", null)
        assertEquals("untrusted-page", status().getString("state"))
        bridge.enroll("evil", user, binding, vaultKey)
        assertFalse(bridge.disable(user))
        // The last script is still the push event from @Before's trusted load, so the untrusted
        // enroll and disable sent the page nothing.
        assertTrue(page.lastEvaluatedJavascript.contains("pelbetor-native-push"))

        // A result that arrives after the page turned untrusted is not delivered.
        page.webViewClient.onPageFinished(webView, "https://pelbetor.id/vault.html")
        bridge.enroll("late", user, binding, vaultKey)
        shadowOf(Looper.getMainLooper()).idle()
        // The page turns untrusted after the prompt showed but before the sensor answers;
        // MainActivity checks the flag only when it delivers the result.
        page.webViewClient.onPageStarted(webView, "https://evil.example/", null)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()
        // Still the push event from the trusted load just before, so the success was dropped.
        assertTrue(page.lastEvaluatedJavascript.contains("pelbetor-native-push"))
    }

    @Test
    fun destroyingTheActivityCancelsThePrompt() {
        bridge.enroll("enroll-1", user, binding, vaultKey)
        shadowOf(Looper.getMainLooper()).idle()
        controller.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        // onDestroy calls cancelActivePrompt, which leaves the shadow with no current prompt.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
    }
}

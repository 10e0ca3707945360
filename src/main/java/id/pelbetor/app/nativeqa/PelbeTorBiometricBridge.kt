/*
 * Connects a WebView page to Android strong-biometric unlock for a 32-byte vault key. JavaScript
 * calls getStatus, enroll, unlock and disable, and each call first checks isTrustedPage and cleans
 * its inputs. Enroll makes a per-user, auth-bound AES-GCM Keystore key, shows a prompt, and on
 * success encrypts the key with the binding id as associated data into a JSON record in
 * SharedPreferences. Unlock reads that record back, prompts, decrypts, and hands the raw key to
 * dispatchResult. Only one enroll or unlock runs at a time: beginRequest and endRequest guard
 * activeRequestId, and getStatus and disable answer synchronously.
 */
package id.pelbetor.app.nativeqa

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/**
 * Android fingerprint / biometric unlock for the Security Vault.
 *
 * Stores only an enrollment record and an Android Keystore wrapped 256-bit
 * PelbeTor vault key.  Fingerprint data itself is never handled here;
 * Android compares it privately.
 */
class PelbeTorBiometricBridge(
    private val activity: FragmentActivity,
    private val isTrustedPage: () -> Boolean,
    private val dispatchResult: (
        requestId: String,
        success: Boolean,
        resultCode: String,
        payload: JSONObject?,
    ) -> Unit,
) {

    /**
     * The Keystore alias is KEY_PREFIX plus the dash-free user id, and PREFS names the preferences
     * file that holds one JSON record per user. VERSION is written into each record as "v", but
     * unlock never reads it.
     */
    companion object {
        private const val TAG = "PelbeTorBio"
        private const val PREFS = "pelbetor_biometric_v1"
        private const val KEYSTORE = "AndroidKeyStore"
        private const val KEY_PREFIX = "rk_bio_v1_"
        private const val VERSION = 1
        /**
         * This is the upper bound in cleanBindingId; the lower bound there is 10 characters.
         */
        private const val MAX_BINDING_ID_LENGTH = 180

        // Seconds the Keystore key stays usable after a successful authentication.
        private const val AUTH_WINDOW_SECONDS = 10
    }

    /**
     * activePrompt is only read or written inside UI-thread blocks and main-executor callbacks.
     * activeRequestId is volatile because getStatus reads it from the JavaScript bridge thread.
     */
    private var activePrompt: BiometricPrompt? = null
    @Volatile private var activeRequestId: String? = null

    /**
     * Returns a JSON string with available, enabled, state and strongOnly. enabled is true only
     * when strong biometrics are usable, a record exists for this binding id and the user's
     * Keystore key is still present.
     */
    @JavascriptInterface
    fun getStatus(userId: String?, bindingId: String?): String {
        if (!isTrustedPage()) return statusJson(false, false, "untrusted-page").toString()
        val cleanUserId = cleanUserId(userId)
            ?: return statusJson(false, false, "invalid-user").toString()
        val cleanBindingId = cleanBindingId(bindingId)
            ?: return statusJson(false, false, "invalid-binding").toString()

        // first tells whether strong biometric authentication can run now; second is the state
        // label, such as "ready" or "no-hardware".
        val availability = biometricAvailability()
        val record = loadRecord(cleanUserId)
        // A changed binding id removes both the stored record and the Keystore key, so the old
        // wrapped key can never be unlocked for the new binding. While a prompt is pending this
        // waits, as a rebinding enroll has already made the new key.
        if (record != null && record.optString("bindingId") != cleanBindingId) {
            if (activeRequestId == null) clearBinding(cleanUserId)
            return statusJson(availability.first, false, "binding-changed").toString()
        }

        // If the key was removed, for example by a Keystore wipe, the orphaned record is deleted.
        // The reply keeps the availability label as its state, with enabled false.
        val keyExists = hasKey(cleanUserId)
        val enabled = availability.first && record != null && keyExists
        if (record != null && !keyExists) clearBinding(cleanUserId)
        return statusJson(availability.first, enabled, availability.second).toString()
    }

    /**
     * An invalid request id returns silently because there is no id to reply to. Every other
     * rejection is dispatched with a code.
     */
    @JavascriptInterface
    fun enroll(
        requestId: String?,
        userId: String?,
        bindingId: String?,
        rawUnlockKeyB64: String?,
    ) {
        if (!isTrustedPage()) return
        val cleanRequestId = cleanRequestId(requestId) ?: return
        val cleanUserId = cleanUserId(userId)
        if (cleanUserId == null) {
            dispatch(cleanRequestId, false, "invalid-user")
            return
        }
        val cleanBindingId = cleanBindingId(bindingId)
        if (cleanBindingId == null) {
            dispatch(cleanRequestId, false, "invalid-binding")
            return
        }
        // An unpadded base64url string of 43 characters decodes to 32 bytes (43 × 6 = 258 bits).
        // Any other length is rejected here.
        val rawKey = decodeBase64Url(rawUnlockKeyB64)
        if (rawKey == null || rawKey.size != 32) {
            dispatch(cleanRequestId, false, "invalid-unlock-key")
            return
        }

        // Creating and showing a BiometricPrompt needs the main thread. Claiming the request slot
        // here also orders concurrent enroll and unlock calls on that one thread.
        activity.runOnUiThread {
            if (!beginRequest(cleanRequestId)) {
                rawKey.fill(0)
                dispatch(cleanRequestId, false, "biometric-busy")
                return@runOnUiThread
            }
            try {
                // Rebinding must fail closed: destroy the old device key first.
                deleteKey(cleanUserId)
                // The key is only usable within AUTH_WINDOW_SECONDS after a strong-biometric
                // success. No CryptoObject is passed to the prompt, so the encryption in onSuccess
                // depends on that time window.
                val secretKey = generateKey(cleanUserId)
                authenticate(
                    requestId = cleanRequestId,
                    title = "Aktifkan fingerprint",
                    subtitle = "Gunakan biometrik perangkat untuk melindungi akses Security Vault.",
                    negativeText = "Batal",
                    negativeCode = "biometric-cancelled",
                    onSuccess = {
                        try {
                            // In encrypt mode the Keystore chooses a random IV itself, and
                            // cipher.iv reads it back for the record. The binding id as AAD makes
                            // decryption under any other binding id fail the GCM tag check.
                            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
                            cipher.updateAAD(cleanBindingId.toByteArray(Charsets.UTF_8))
                            val ciphertext = cipher.doFinal(rawKey)
                            val record = JSONObject()
                                .put("v", VERSION)
                                .put("bindingId", cleanBindingId)
                                .put("iv", encodeBase64Url(cipher.iv))
                                .put("ciphertext", encodeBase64Url(ciphertext))
                            // apply() queues the write asynchronously, so the record may reach
                            // disk after the "enabled" result is dispatched.
                            prefs().edit()
                                .putString(recordKey(cleanUserId), record.toString())
                                .apply()
                            ciphertext.fill(0)
                            dispatch(
                                cleanRequestId,
                                true,
                                "enabled",
                                JSONObject().put("enabled", true),
                            )
                        } catch (e: Exception) {
                            Log.e(TAG, "Biometric enroll Keystore operation failed: ${e.javaClass.simpleName}: ${e.message}")
                            clearBinding(cleanUserId)
                            dispatch(cleanRequestId, false, "biometric-keystore-failed")
                        } finally {
                            rawKey.fill(0)
                            endRequest(cleanRequestId)
                        }
                    },
                    onTerminal = { code ->
                        rawKey.fill(0)
                        clearBinding(cleanUserId)
                        dispatch(cleanRequestId, false, code)
                        endRequest(cleanRequestId)
                    },
                )
            } catch (e: Exception) {
                // This covers key generation or prompt setup failing before any callback. The
                // half-made binding is cleared so getStatus never reports a key without a record,
                // or the reverse.
                rawKey.fill(0)
                clearBinding(cleanUserId)
                dispatch(cleanRequestId, false, "biometric-unavailable")
                endRequest(cleanRequestId)
            }
        }
    }

    /**
     * A failed or cancelled prompt leaves the stored binding alone. Only a permanently invalidated
     * key or an unreadable record clears it.
     */
    @JavascriptInterface
    fun unlock(requestId: String?, userId: String?, bindingId: String?) {
        if (!isTrustedPage()) return
        val cleanRequestId = cleanRequestId(requestId) ?: return
        val cleanUserId = cleanUserId(userId)
        if (cleanUserId == null) {
            dispatch(cleanRequestId, false, "invalid-user")
            return
        }
        val cleanBindingId = cleanBindingId(bindingId)
        if (cleanBindingId == null) {
            dispatch(cleanRequestId, false, "invalid-binding")
            return
        }

        activity.runOnUiThread {
            if (!beginRequest(cleanRequestId)) {
                dispatch(cleanRequestId, false, "biometric-busy")
                return@runOnUiThread
            }
            try {
                // A binding-id mismatch reports "biometric-not-enabled" without deleting anything,
                // unlike getStatus, which clears the old binding.
                val record = loadRecord(cleanUserId)
                if (record == null || record.optString("bindingId") != cleanBindingId) {
                    dispatch(cleanRequestId, false, "biometric-not-enabled")
                    endRequest(cleanRequestId)
                    return@runOnUiThread
                }
                val iv = decodeBase64Url(record.optString("iv"))
                val ciphertext = decodeBase64Url(record.optString("ciphertext"))
                // If the alias is missing this returns null and clears the binding below;
                // exceptions go to the outer catch clauses.
                val secretKey = getKey(cleanUserId)
                if (iv == null || ciphertext == null || secretKey == null) {
                    clearBinding(cleanUserId)
                    dispatch(cleanRequestId, false, "biometric-binding-invalid")
                    endRequest(cleanRequestId)
                    return@runOnUiThread
                }

                authenticate(
                    requestId = cleanRequestId,
                    title = "Buka Security Vault",
                    subtitle = "Konfirmasi fingerprint / biometrik perangkat.",
                    negativeText = "Gunakan PIN PelbeTor",
                    negativeCode = "biometric-use-pin",
                    onSuccess = {
                        try {
                            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                            // The 128-bit tag length matches the default Keystore GCM tag used at
                            // enrollment. A tampered ciphertext or a different AAD makes doFinal
                            // throw, and the generic catch below handles it.
                            cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(128, iv))
                            cipher.updateAAD(cleanBindingId.toByteArray(Charsets.UTF_8))
                            val rawKey = cipher.doFinal(ciphertext)
                            // The decrypted key must be 32 bytes, the same size enroll accepted.
                            if (rawKey.size != 32) throw IllegalStateException("invalid raw key")
                            dispatch(
                                cleanRequestId,
                                true,
                                "unlocked",
                                JSONObject().put("rawUnlockKey", encodeBase64Url(rawKey)),
                            )
                            // This zeroes only the byte array; the base64 string built for the
                            // payload is a separate String that stays as it is.
                            rawKey.fill(0)
                        } catch (_: KeyPermanentlyInvalidatedException) {
                            // The key was made with setInvalidatedByBiometricEnrollment(true), so
                            // adding or removing fingerprints makes cipher use throw this. The
                            // binding is cleared so the page must enroll again.
                            Log.w(TAG, "Biometric key invalidated after enrollment change")
                            clearBinding(cleanUserId)
                            dispatch(cleanRequestId, false, "biometric-enrollment-changed")
                        } catch (e: Exception) {
                            Log.e(TAG, "Biometric unlock Keystore operation failed: ${e.javaClass.simpleName}: ${e.message}")
                            dispatch(cleanRequestId, false, "biometric-keystore-failed")
                        } finally {
                            // iv and ciphertext are freshly decoded arrays, so zeroing them leaves
                            // the stored record unchanged.
                            iv.fill(0)
                            ciphertext.fill(0)
                            endRequest(cleanRequestId)
                        }
                    },
                    onTerminal = { code ->
                        // Failed or cancelled verification leaves the binding in place.
                        iv.fill(0)
                        ciphertext.fill(0)
                        dispatch(cleanRequestId, false, code)
                        endRequest(cleanRequestId)
                    },
                )
            } catch (_: KeyPermanentlyInvalidatedException) {
                // Reaching here means the invalidated key can never decrypt again, so the record
                // and key are removed together.
                clearBinding(cleanUserId)
                dispatch(cleanRequestId, false, "biometric-enrollment-changed")
                endRequest(cleanRequestId)
            } catch (_: Exception) {
                dispatch(cleanRequestId, false, "biometric-unavailable")
                endRequest(cleanRequestId)
            }
        }
    }

    /**
     * This runs synchronously and does not look at activeRequestId, so it can remove a binding
     * while a prompt for it is still showing.
     */
    @JavascriptInterface
    fun disable(userId: String?): Boolean {
        if (!isTrustedPage()) return false
        val cleanUserId = cleanUserId(userId) ?: return false
        clearBinding(cleanUserId)
        return true
    }

    /**
     * The request stays active until the cancelled prompt's error callback ends it, because that
     * late callback can reach the newest prompt and would end, and clear, a new request.
     */
    fun cancelActivePrompt() {
        // Only the prompt reference is dropped here. activeRequestId stays set, so new requests
        // get "biometric-busy" until the error callback reaches endRequest.
        activity.runOnUiThread {
            activePrompt?.cancelAuthentication()
            activePrompt = null
        }
    }

    /**
     * Wraps BiometricPrompt with exactly-once completion. onAuthenticationFailed is not
     * overridden, so a rejected single finger attempt leaves the prompt open for another try. The
     * first success or error ends it through onSuccess or onTerminal.
     */
    private fun authenticate(
        requestId: String,
        title: String,
        subtitle: String,
        negativeText: String,
        negativeCode: String,
        onSuccess: () -> Unit,
        onTerminal: (String) -> Unit,
    ) {
        // Callbacks run on the main thread, the same thread that sets completed, so the flag needs
        // no locking.
        val executor = ContextCompat.getMainExecutor(activity)
        var completed = false
        val prompt = BiometricPrompt(
            activity,
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    if (completed) return
                    completed = true
                    onSuccess()
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    if (completed) return
                    completed = true
                    // For example, the user tapping "Gunakan PIN PelbeTor" during unlock gives
                    // ERROR_NEGATIVE_BUTTON, which maps to "biometric-use-pin". A
                    // too-many-attempts lockout gives "biometric-locked".
                    val code = when (errorCode) {
                        BiometricPrompt.ERROR_NEGATIVE_BUTTON -> negativeCode
                        BiometricPrompt.ERROR_USER_CANCELED,
                        BiometricPrompt.ERROR_CANCELED,
                            -> "biometric-cancelled"
                        BiometricPrompt.ERROR_LOCKOUT,
                        BiometricPrompt.ERROR_LOCKOUT_PERMANENT,
                            -> "biometric-locked"
                        BiometricPrompt.ERROR_NO_BIOMETRICS -> "biometric-not-enrolled"
                        else -> "biometric-error"
                    }
                    onTerminal(code)
                }
            },
        )
        // The prompt is stored before authenticate() so cancelActivePrompt can reach it as soon as
        // it is showing.
        activePrompt = prompt
        // With only BIOMETRIC_STRONG allowed, BiometricPrompt requires negative button text;
        // building the prompt info without it throws.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .setNegativeButtonText(negativeText)
            .build()
        prompt.authenticate(info)
    }

    /**
     * Checks the same BIOMETRIC_STRONG class the prompt and key use. For example, a device with a
     * sensor but no enrolled fingerprints gives false to "not-enrolled".
     */
    private fun biometricAvailability(): Pair<Boolean, String> {
        val manager = BiometricManager.from(activity)
        return when (
            manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        ) {
            BiometricManager.BIOMETRIC_SUCCESS ->
                true to "ready"
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE ->
                false to "temporarily-unavailable"
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ->
                false to "not-enrolled"
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE ->
                false to "no-hardware"
            else -> false to "unavailable"
        }
    }

    /**
     * strongOnly is always true because every check, prompt and key here uses only strong
     * biometrics.
     */
    private fun statusJson(
        available: Boolean,
        enabled: Boolean,
        state: String,
    ): JSONObject = JSONObject()
        .put("available", available)
        .put("enabled", enabled)
        .put("state", state)
        .put("strongOnly", true)

    /**
     * Makes a 256-bit AES-GCM key under alias(userId), replacing any entry with that alias. It
     * needs user authentication and is invalidated when biometric enrollment changes.
     */
    private fun generateKey(userId: String): SecretKey {
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        val builder = KeyGenParameterSpec.Builder(
            alias(userId),
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
        // From Android R the validity window can be limited to strong biometrics. Older versions
        // only take a duration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder.setUserAuthenticationParameters(
                AUTH_WINDOW_SECONDS,
                KeyProperties.AUTH_BIOMETRIC_STRONG,
            )
        } else {
            @Suppress("DEPRECATION")
            builder.setUserAuthenticationValidityDurationSeconds(AUTH_WINDOW_SECONDS)
        }
        generator.init(builder.build())
        return generator.generateKey()
    }

    /**
     * AndroidKeyStore needs load(null) before use. The safe cast returns null when no entry has
     * this alias.
     */
    private fun getKey(userId: String): SecretKey? {
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        return keyStore.getKey(alias(userId), null) as? SecretKey
    }

    /**
     * Any Keystore error counts as no key, which makes getStatus clear the record.
     */
    private fun hasKey(userId: String): Boolean = try {
        getKey(userId) != null
    } catch (_: Exception) {
        false
    }

    /**
     * Errors are swallowed, so clearBinding and the enroll rebinding step carry on even if
     * deletion fails.
     */
    private fun deleteKey(userId: String) {
        try {
            val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
            if (keyStore.containsAlias(alias(userId))) keyStore.deleteEntry(alias(userId))
        } catch (_: Exception) {
        }
    }

    /**
     * Removes the record first, then the key, so the next getStatus sees no record either way.
     */
    private fun clearBinding(userId: String) {
        prefs().edit().remove(recordKey(userId)).apply()
        deleteKey(userId)
    }

    /**
     * Corrupt stored JSON is treated like a missing record instead of throwing into the bridge.
     */
    private fun loadRecord(userId: String): JSONObject? = try {
        prefs().getString(recordKey(userId), null)?.let(::JSONObject)
    } catch (_: Exception) {
        null
    }

    private fun prefs(): SharedPreferences =
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun recordKey(userId: String): String = "binding_$userId"

    /**
     * For example, user id 123e4567-e89b-42d3-a456-426614174000 gives the alias
     * rk_bio_v1_123e4567e89b42d3a456426614174000.
     */
    private fun alias(userId: String): String = KEY_PREFIX + userId.replace("-", "")

    /**
     * This check-then-set is not atomic, but both callers run it inside runOnUiThread, so it runs
     * one call at a time.
     */
    private fun beginRequest(requestId: String): Boolean {
        if (activeRequestId != null) return false
        activeRequestId = requestId
        return true
    }

    private fun endRequest(requestId: String) {
        // The id check stops a late callback from an earlier prompt from clearing a newer request.
        if (activeRequestId == requestId) {
            activePrompt = null
            activeRequestId = null
        }
    }

    private fun dispatch(
        requestId: String,
        success: Boolean,
        code: String,
        payload: JSONObject? = null,
    ) {
        dispatchResult(requestId, success, code, payload)
    }

    /**
     * Accepts 1 to 64 characters of letters, digits, '-' or '_' after trimming; otherwise returns
     * null.
     */
    private fun cleanRequestId(value: String?): String? =
        value?.trim()?.takeIf { it.length in 1..64 && it.all { c -> c.isLetterOrDigit() || c == '-' || c == '_' } }

    /**
     * Accepts only a lowercase-normalised UUID with version digit 1 to 5 and variant digit 8, 9, a
     * or b. Uppercase input is accepted and stored in lowercase, so record keys and aliases stay
     * consistent.
     */
    private fun cleanUserId(value: String?): String? {
        val clean = value?.trim()?.lowercase() ?: return null
        return if (Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$").matches(clean)) clean else null
    }

    /**
     * Accepts 10 to 180 characters of letters, digits, '-', '_' or ':'. Case is kept, so binding
     * ids that differ only in case count as different bindings.
     */
    private fun cleanBindingId(value: String?): String? {
        val clean = value?.trim() ?: return null
        return if (clean.length in 10..MAX_BINDING_ID_LENGTH && clean.all { it.isLetterOrDigit() || it in "-_:" }) clean else null
    }

    /**
     * Input that is blank, 512 characters or longer, or not valid base64url gives null rather than
     * an exception.
     */
    private fun decodeBase64Url(value: String?): ByteArray? = try {
        value?.trim()?.takeIf { it.isNotBlank() && it.length < 512 }?.let {
            Base64.decode(it, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        }
    } catch (_: Exception) {
        null
    }

    /**
     * Produces unpadded, URL-safe, single-line base64, the same flags the decoder uses, so stored
     * records and payloads round-trip.
     */
    private fun encodeBase64Url(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
}

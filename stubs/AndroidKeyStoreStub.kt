// Stand-in for the device's Android Keystore (secure hardware), which Robolectric lacks: a JCA
// provider named "AndroidKeyStore" offering KeyStore and KeyGenerator.AES, keys kept in memory by
// the alias of their KeyGenParameterSpec. Built for the tests and the start example only, never
// into the app; register it with Security.addProvider and remove it after.
package id.pelbetor.app.nativeqa.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStub : Provider("AndroidKeyStore", "1.0", "In-memory Android Keystore stand-in") {
    private val secretKeys = HashMap<String, SecretKey>()

    init {
        putService(Entry("KeyStore", "AndroidKeyStore") { Store() })
        putService(Entry("KeyGenerator", "AES") { Generator() })
    }

    private inner class Entry(type: String, algorithm: String, val create: () -> Any) :
        Service(this@AndroidKeyStoreStub, type, algorithm, AndroidKeyStoreStub::class.java.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = create()
    }

    private inner class Generator : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")

        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)

        override fun engineGenerateKey(): SecretKey {
            val bytes = ByteArray(spec.keySize / 8).also(SecureRandom()::nextBytes)
            // The key bytes stay readable and the spec's purposes and user-authentication settings
            // are ignored, so the key works without a fingerprint, unlike the Android Keystore,
            // which keeps key material in secure hardware, does not export it and enforces those
            // settings on each use.
            return SecretKeySpec(bytes, "AES").also { secretKeys[spec.keystoreAlias] = it }
        }
    }

    /** Load, look-up and delete are what the app calls; the rest are not kept. */
    private inner class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = secretKeys[alias]
        override fun engineContainsAlias(alias: String) = alias in secretKeys
        override fun engineDeleteEntry(alias: String) {
            secretKeys.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = unsupported()
        override fun engineSize(): Int = unsupported()
        override fun engineIsKeyEntry(alias: String): Boolean = unsupported()
        override fun engineIsCertificateEntry(alias: String): Boolean = unsupported()
        override fun engineGetCertificate(alias: String): Certificate = unsupported()
        override fun engineGetCertificateChain(alias: String): Array<Certificate> = unsupported()
        override fun engineGetCertificateAlias(cert: Certificate): String = unsupported()
        override fun engineGetCreationDate(alias: String): Date = unsupported()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
        private fun unsupported(): Nothing = throw UnsupportedOperationException("not kept by this stand-in")
    }
}

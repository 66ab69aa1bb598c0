// Stand-in for the device's keystore ("AndroidKeyStore"), which Robolectric does not have: a JCA
// provider that keeps the keys in memory for the run. Registered for every test JVM by
// schluesselspeicher.security (surefire's argLine); main code does not know it.
package de.ralvivik.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class Schluesselspeicher : Provider("AndroidKeyStore", "1.0", "Stand-in for the Android keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Speicher::class.java.name)
        put("KeyGenerator.AES", Erzeuger::class.java.name)
    }

    /** The keystore: aliases and their keys. */
    class Speicher : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = SCHLUESSEL[alias]
        override fun engineContainsAlias(alias: String) = SCHLUESSEL.containsKey(alias)
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(SCHLUESSEL.keys)
        override fun engineSize() = SCHLUESSEL.size
        override fun engineIsKeyEntry(alias: String) = SCHLUESSEL.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { SCHLUESSEL.remove(alias) }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            SCHLUESSEL[alias] = key
        }
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    /** AES keys made inside the keystore, under the alias of the KeyGenParameterSpec. */
    class Erzeuger : KeyGeneratorSpi() {
        private var alias: String? = null

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // KeyGenParameterSpec belongs to the app's (Robolectric's) class loader: read it by name.
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
        }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec needed")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)

        override fun engineGenerateKey(): SecretKey {
            val schluessel = SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "AES")
            SCHLUESSEL[checkNotNull(alias) { "not initialised" }] = schluessel
            return schluessel
        }
    }

    private companion object {
        val SCHLUESSEL = ConcurrentHashMap<String, Key>()
    }
}

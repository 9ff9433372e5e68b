// Stand-in for the device's hardware keystore ("AndroidKeyStore"), which Robolectric lacks: an in-memory
// java.security.Provider of that name with only what SecureMobileChannel calls — KeyStore.getInstance
// ("AndroidKeyStore") with load/containsAlias/getCertificate(alias).publicKey/getKey(alias, null), and
// KeyPairGenerator.getInstance("RSA", "AndroidKeyStore") initialized with a KeyGenParameterSpec.
// Keys live for the life of the JVM, as a device keystore outlives the app's preferences.
package com.valmevia.dgost.android.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.SignatureException
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the Android keystore") {
    private val keyPairs = ConcurrentHashMap<String, KeyPair>()

    init {
        // Services hand out instances directly, so they work whichever class loader asks for them.
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", MemoryKeyStore::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = MemoryKeyStore(keyPairs)
        })
        putService(object : Service(this, "KeyPairGenerator", "RSA", RsaGenerator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = RsaGenerator(keyPairs)
        })
    }

    private class MemoryKeyStore(private val entries: MutableMap<String, KeyPair>) : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineContainsAlias(alias: String) = alias in entries
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = alias in entries
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        /**
         * The key returned is a software RSA private key whose encoded bytes can be read, unlike
         * device keystore private keys, which give no encoded form.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.private
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.let { PublicKeyCertificate(it.public) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
        /**
         * Gives the time of this call, not the time the key was made, unlike the device keystore.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (alias in entries) Date() else null
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { it.value.public == cert.publicKey }?.key
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Keys are made by the AndroidKeyStore KeyPairGenerator.")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Keys are made by the AndroidKeyStore KeyPairGenerator.")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("Keys are made by the AndroidKeyStore KeyPairGenerator.")
    }

    private class RsaGenerator(private val entries: MutableMap<String, KeyPair>) : KeyPairGeneratorSpi() {
        private var alias: String? = null
        private var keySize = 2048

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("AndroidKeyStore keys need a KeyGenParameterSpec.")

        // Read through reflection: each Robolectric sandbox loads its own android.security.keystore
        // classes, while this provider is registered once for the whole JVM.
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Only the alias and key size are read; purposes, digests, paddings and any
            // authentication settings in the spec are ignored here, while the device keystore
            // enforces them on the key.
            require(params.javaClass.name == "android.security.keystore.KeyGenParameterSpec") { "Expected a KeyGenParameterSpec." }
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            keySize = (params.javaClass.getMethod("getKeySize").invoke(params) as Int).takeIf { it > 0 } ?: 2048
        }

        override fun generateKeyPair(): KeyPair {
            val name = checkNotNull(alias) { "KeyPairGenerator was not initialized." }
            val pair = KeyPairGenerator.getInstance("RSA", "SunRsaSign").apply { initialize(keySize) }.generateKeyPair()
            entries[name] = pair
            return pair
        }
    }

    // A device key comes with a self-signed certificate; the app only reads its public key.
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        /**
         * Returns the public key's own encoding, not the DER of an X.509 certificate, and the
         * object is not an X509Certificate, unlike the device keystore's certificates.
         */
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = throw SignatureException("The stand-in certificate is not signed.")
        override fun verify(key: PublicKey, sigProvider: String) = throw SignatureException("The stand-in certificate is not signed.")
        override fun toString() = "AndroidKeyStore stand-in certificate (${key.algorithm})"
        override fun getPublicKey(): PublicKey = key
    }
}

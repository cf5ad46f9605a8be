/*
 * Stand-in for Android's hardware-backed keystore ("AndroidKeyStore"), which Robolectric lacks.
 * A java.security.Provider with a KeyStore over an in-memory map and an AES KeyGenerator that reads
 * KeyGenParameterSpec's alias and key size; the keys are plain AES keys used by the JDK's own
 * AES/GCM cipher. AndroidKeyStorePlugin installs a fresh provider before each test's application starts.
 */
package com.galletro.dustcompanion.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "Android keystore stand-in") {
    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", KeyStoreMap::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?) = KeyStoreMap()
        })
        putService(object : Service(this, "KeyGenerator", "AES", AesKeyGenerator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?) = AesKeyGenerator()
        })
    }

    companion object {
        /** The keys of this test, by alias. */
        val keys = ConcurrentHashMap<String, SecretKey>()
    }
}

class KeyStoreMap : KeyStoreSpi() {
    private val keys get() = AndroidKeyStoreProvider.keys
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetEntry(alias: String, protection: KeyStore.ProtectionParameter?) =
        keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases() = Collections.enumeration(keys.keys.toList())
    override fun engineSize() = keys.size
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineGetCreationDate(alias: String): Date? = null
    /**
     * This refuses imported keys. Android's keystore accepts a secret key imported through
     * setEntry with KeyProtection.
     */
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException("Keys are made by the AndroidKeyStore KeyGenerator")
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException("Keys are made by the AndroidKeyStore KeyGenerator")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
}

class AesKeyGenerator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random = SecureRandom()

    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
        spec = params as KeyGenParameterSpec
        random?.let { this.random = it }
    }
    override fun engineInit(random: SecureRandom?) = throw IllegalStateException("A KeyGenParameterSpec is required")
    override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("A KeyGenParameterSpec is required")

    override fun engineGenerateKey(): SecretKey {
        val spec = spec ?: throw IllegalStateException("Not initialized")
        // With no key size in the spec, this makes a 256-bit key. Android's AES key generator
        // defaults to 128 bits.
        val size = if (spec.keySize > 0) spec.keySize else 256
        // Only the alias and size are read from the spec. Android also binds the key to the spec's
        // purposes, block modes and paddings, and refuses any other use.
        val key = SecretKeySpec(ByteArray(size / 8).also(random::nextBytes), "AES")
        AndroidKeyStoreProvider.keys[spec.keystoreAlias] = key
        return key
    }
}

/** Installs a fresh AndroidKeyStore provider of this sandbox (Security is JVM-wide, the classes are per sandbox). */
class AndroidKeyStorePlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        Security.removeProvider("AndroidKeyStore")
        AndroidKeyStoreProvider.keys.clear()
        Security.addProvider(AndroidKeyStoreProvider())
    }
}

/*
 * Stands in for the phone's AndroidKeyStore provider under Robolectric. Generator takes the alias
 * from a KeyGenParameterSpec and stores a freshly generated RSA-2048 pair under it in one shared
 * map. Store reads private keys, and a minimal certificate carrying the public key, from that map.
 * Factory answers KeyInfo requests for those private keys. install must run before code asks for
 * the provider, and the map outlives any single KeyStore instance, so keys persist across loads
 * within one class loader.
 */
package com.melrelia.messagingapp

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.security.Key
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

/**
 * The phone's hardware key store ("AndroidKeyStore"), which Robolectric lacks: RSA key pairs kept
 * under their alias and reported as held in a trusted environment.
 */
class TestKeyStore : Provider("AndroidKeyStore", "1.0", "phone key store") {
    /**
     * The engines are registered by class name and instantiated reflectively, which is why Store,
     * Generator and Factory are public nested classes with no-argument constructors.
     */
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.RSA", Generator::class.java.name)
        put("KeyFactory.RSA", Factory::class.java.name)
    }

    companion object {
        /**
         * Every Store, Generator and Factory shares this map, so a pair generated through a
         * KeyPairGenerator is visible to any later KeyStore load.
         */
        private val pairs = ConcurrentHashMap<String, KeyPair>()

        /** Installs the key store unless one loaded in this test sandbox already serves. */
        fun install() {
            val current = Security.getProvider("AndroidKeyStore")
            // A provider loaded by a different class loader would write to its own pairs map, so
            // it is replaced rather than kept.
            if (current != null && current.javaClass.classLoader === TestKeyStore::class.java.classLoader) return
            if (current != null) Security.removeProvider("AndroidKeyStore")
            Security.addProvider(TestKeyStore())
        }

        /** A plain RSA-2048 pair, as another phone's key store would hold. */
        fun rsaPair(): KeyPair {
            // Picks a provider other than this one, so generation never loops back into Generator,
            // which needs an alias.
            val rsa = Security.getProviders("KeyPairGenerator.RSA").first { it.name != "AndroidKeyStore" }
            return KeyPairGenerator.getInstance("RSA", rsa).apply { initialize(2048) }.generateKeyPair()
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?) = pairs[alias]?.private
        override fun engineGetCertificate(alias: String): Certificate? = pairs[alias]?.let { pair ->
            object : Certificate("X.509") {
                override fun getEncoded() = pair.public.encoded
                // Verification always passes; the certificate serves only to carry the public key.
                override fun verify(key: PublicKey) = Unit
                override fun verify(key: PublicKey, sigProvider: String) = Unit
                override fun toString() = alias
                override fun getPublicKey() = pair.public
            }
        }
        override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCreationDate(alias: String) = Date()
        /**
         * Keys and certificates cannot be imported; only generated pairs enter the map.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { pairs.remove(alias) }
        override fun engineAliases() = Collections.enumeration(pairs.keys.toList())
        override fun engineContainsAlias(alias: String) = pairs.containsKey(alias)
        override fun engineSize() = pairs.size
        override fun engineIsKeyEntry(alias: String) = pairs.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) = Unit
    }

    class Generator : KeyPairGeneratorSpi() {
        private var alias: String? = null
        override fun initialize(keysize: Int, random: SecureRandom?) = Unit
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Only a KeyGenParameterSpec is accepted; any other spec throws ClassCastException.
            // Generating without this call fails at checkNotNull(alias).
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        override fun generateKeyPair(): KeyPair = rsaPair().also { pairs[checkNotNull(alias)] = it }
    }

    class Factory : KeyFactorySpi() {
        override fun engineGeneratePublic(keySpec: KeySpec) = throw UnsupportedOperationException()
        override fun engineGeneratePrivate(keySpec: KeySpec) = throw UnsupportedOperationException()
        override fun engineTranslateKey(key: Key) = key
        @Suppress("UNCHECKED_CAST")
        override fun <T : KeySpec> engineGetKeySpec(key: Key, keySpec: Class<T>): T {
            // The alias is found by matching the private key; a key not in the map throws
            // NoSuchElementException.
            val alias = pairs.entries.first { it.value.private == key }.key
            // Reports a 2048-bit generated decrypt key at the trusted-environment security level.
            return KeyInfo(
                alias, true, KeyProperties.ORIGIN_GENERATED, 2048, null, null, null,
                KeyProperties.PURPOSE_DECRYPT, arrayOf(), arrayOf(), arrayOf(), arrayOf(),
                false, 0, 0, false, false, false, false, false, false,
                KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT, -1,
            ) as T
        }
    }
}

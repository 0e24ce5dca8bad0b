/*
 * Wraps outgoing request text in an encrypted envelope and unwraps replies. Each instance draws
 * one random 32-byte AES key at construction and keeps its Base64 text in aesKey. encrypt
 * stretches that text with a salted MD5 derivation into a per-message AES-256 key and IV, and
 * rsaEncrypt seals the same text with the RSA public key. getEncryptedRequest packs both into
 * JSON, and decryptResponse repeats the derivation, so a reply is readable only by the instance
 * whose aesKey built the request. The companion rewrites service addresses from the
 * healthcoach.cloud system property.
 */
package com.obbetia.connect.healthmanager.core.util

import android.text.TextUtils
import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import java.nio.charset.Charset
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import java.util.Arrays
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.min

class SHCDoubleEncrypt {
    companion object {
        /** The cloud setting "healthcoach.cloud": "<base address> <RSA public key>"; unset, the code's values stand. */
        private val cloud get() = System.getProperty("healthcoach.cloud", "").trim().split(Regex("\\s+")).filter { it.isNotEmpty() }

        /** The address with its *.example host replaced by the base address of the cloud setting, if set. */
        @JvmStatic
        fun cloudUrl(url: String): String =
            cloud.firstOrNull()?.let { url.replaceFirst(Regex("^https?://[^/?]*\\.example(?=[/?]|$)"), it.trimEnd('/')) } ?: url
    }

    private val transformation: String

    private lateinit var writer: Cipher
    private lateinit var reader: Cipher

    private val algorithmEncryptDecrypt = "RSA/ECB/PKCS1Padding"
    private var publicKey: PublicKey? = null

    /**
     * KEY_SIZE and IV_SIZE are in bits, giving derived lengths of 32 and 16 bytes; every encrypt
     * and decrypt reads these settings, so changing them between the two breaks decryption.
     */
    var KEY_SIZE = 256
    var IV_SIZE = 128
    var HASH_CIPHER = "AES/CBC/PKCS7Padding"
    var AES = "AES"
    var CHARSET_TYPE = "UTF-8"
    var KDF_DIGEST = "MD5"
    /**
     * Eight-byte marker put before the salt, giving the OpenSSL salted layout that decrypt skips
     * by offset.
     */
    var APPEND = "Salted__"

    /**
     * Set once by initiateAes; its characters, not the raw key bytes, are the password for evpKDF
     * and the plaintext for rsaEncrypt.
     */
    private var aesKey = ""

    /**
     * Runs after the property initialisers above it, so the aesKey set here is not overwritten by
     * its empty default; moving this block above those declarations would reset it.
     */
    init {
        transformation = "AES/CBC/PKCS5Padding"
        init()
    }

    /**
     * creates and aes key and sets up reader and writer ciphers.
     */
    private fun init() {
        setRSAPublicKey()
        initiateAes()
    }

    /**
     * set public key
     */
    private fun setRSAPublicKey() {
        // Bad Base64 or a key that is not X.509, including one from the cloud setting, throws here
        // and fails the constructor.
        val decoded = Base64.decode(getRSAPublicKey(), Base64.DEFAULT)
        val x509PublicKeySpec = X509EncodedKeySpec(decoded)
        val generator: KeyFactory = KeyFactory.getInstance("RSA")
        publicKey = generator.generatePublic(x509PublicKeySpec)
    }

    private fun getRSAPublicKey(): String {
        val publicKeyValues =
            "MIICITANBgkqhkiG9w0BAQEFAAOCAg4AMIICCQKCAgByftMTABwxElbrP/T7aM2U0TFQsDbrGe25eY8IC08sAY4JE1WHxbR/IJZZjpydp2Xxc2lOGmWvOIv8CrexYN1shRE8vQ7rvBiK5ulXhNHiQS/pAkApQbHHDh3t5B2xmIzVZ0nGx7eegU1Km8i6Fvn6k57D2Dp3QN34516QDz2h1EvRCMXCtH0nxTSyKdrmoFhbfxYSUHzui+l9i+1lx1A8efirbpyeXpBsEBsiQb6AWIOZ+IxIJCkfB7u5oM1m9KB7Ph7hf/LgH4vT+L0rK1J0dm9X4qbLHlTuvR4Om6ywTIqpR/kLqOKSqx9gIkV4hVuRdKYUgFcYGiM12zXDT6i7tJzTnb4knyVCycpcBTlc+OIFRmw0L96Nu6fz7xj1rqFtvQPqBxmgaqZQ8QIuAuXo7AszwpQFARvXNGYi5uyH9bsL8QO2/wPA0JlyTi4ei4EkGK477tkGtvGrOmaEOEdgRVKi7ERS7JxtMOH00W+9IlbsmhylFyDvUyz0zcaG2MpFaPQAsg6td2ym2oaNJov7GRLUhYS+YWQgxYYM2B5ahu1q6EM02tjxDJrz60IC0ffiACVasokHLXYD13RL0p3SLTFxX9hECG1XU6wgC2chDYXSRb5SapWllm1zl8BfEiCgIP3i/Axn3s8GUNFNfNZVE+aSUgJ8mHTSdMlTE7xJKQIDAQAB"
        return cloud.getOrElse(1) { publicKeyValues }
    }

    /**
     * creates ciphers for writing and reading requests and responses.
     */
    private fun initiateAes() {
        writer = Cipher.getInstance(transformation)
        reader = Cipher.getInstance(transformation)
        val iv = getIv()
        val key = getKey()
        // NO_WRAP turns the 32 key bytes into one 44-character string with no line breaks.
        aesKey = Base64.encodeToString(key.encoded, Base64.NO_WRAP)
        writer.init(Cipher.ENCRYPT_MODE, key, iv)
        reader.init(Cipher.DECRYPT_MODE, key, iv)
    }

    /**
     * generates iv (initialisation vector) for AES.
     */
    private fun getIv(): IvParameterSpec {
        val iv = ByteArray(16)
        Arrays.fill(iv, 0x00.toByte())
        return IvParameterSpec(iv)
    }

    /**
     * generates key for AES of size 32 bytes.
     */
    private fun getKey(): SecretKeySpec {
        // random key
        val randomKey = generateRandomUUID()
        // Only the first 32 of the 65 generated hex characters are copied, giving a 256-bit key of
        // ASCII hex digits.
        val keyBytes = ByteArray(32)
        Arrays.fill(keyBytes, 0x0.toByte())
        val keyBytesTmp: ByteArray = randomKey.toByteArray(Charset.forName("UTF-8"))
        System.arraycopy(
            keyBytesTmp, 0, keyBytes, 0,
            if (keyBytesTmp.size < keyBytes.size) keyBytesTmp.size else keyBytes.size
        )
        return SecretKeySpec(keyBytes, "AES")
    }

    /**
     * generates random key for AES encryption.
     */
    private fun generateRandomUUID(): String {
        var uuid = ""
        val c = "0123456789abcdef"
        val random = SecureRandom()
        // The inclusive range 0..64 runs 65 times, so the string has 65 hex characters.
        for (i in 0..64) {
            val r = random.nextInt(16)
            uuid += c.substring(r, r + 1)
        }
        return uuid
    }

    /**
     * encrypted using aes in cbc-8
     */
    fun encrypt(plainText: String): String {

        // A fresh salt per call makes the derived key and IV differ for every message under the
        // same aesKey.
        val saltData: ByteArray = generateSalt(8)

        val result = ByteArray(KEY_SIZE / 8)
        val resultIv = ByteArray(IV_SIZE / 8)
        // Fills result with 32 key bytes and resultIv with 16 IV bytes in place.
        evpKDF(
            aesKey.toByteArray(charset(CHARSET_TYPE)),
            KEY_SIZE, IV_SIZE, saltData, result, resultIv
        )

        //Cipher instance and initialisation
        val cipher = Cipher.getInstance(HASH_CIPHER)
        val secKey = SecretKeySpec(result, AES)
        val ivSpec = IvParameterSpec(resultIv)
        cipher.init(Cipher.ENCRYPT_MODE, secKey, ivSpec)

        var EncryptedData = cipher.doFinal(plainText.toByteArray(charset(CHARSET_TYPE)))

        // Layout is marker (8 bytes) + salt (8) + ciphertext; a 5-byte plaintext pads to one
        // 16-byte block, so 32 bytes become 44 Base64 characters.
        var assembledData = ByteArray(
            APPEND.toByteArray(charset(CHARSET_TYPE)).size + saltData.size + EncryptedData.size
        )
        System.arraycopy(
            APPEND.toByteArray(charset(CHARSET_TYPE)), 0, assembledData, 0,
            APPEND.toByteArray(charset(CHARSET_TYPE)).size
        )
        System.arraycopy(
            saltData, 0, assembledData,
            APPEND.toByteArray(charset(CHARSET_TYPE)).size, saltData.size
        )
        System.arraycopy(
            EncryptedData, 0, assembledData,
            APPEND.toByteArray(charset(CHARSET_TYPE)).size + saltData.size, EncryptedData.size
        )
        return Base64.encodeToString(assembledData, Base64.NO_WRAP)
    }

    /**
     * generates salt for aes encryption.
     */
    private fun generateSalt(saltSize: Int): ByteArray {
        val secureRandom = SecureRandom()
        val salt = ByteArray(saltSize)
        secureRandom.nextBytes(salt)
        return salt
    }

    /**
     * Generate a key and a iv given the password, salt, key and IV sizes and hash algorithm to use for the digest
     * password is a byte array
     * keySize and ivSize are in bits
     * salt is a byte array
     * resultKey and resultIv receive the derived key and iv - they have to be keySize/8 and ivSize/8 in length
     * TLDR: This follows the OpenSSL implementation of EVP_BytesToKey, with a single iteration
     */
    private fun evpKDF(
        password: ByteArray,
        keySize: Int,
        ivSize: Int,
        salt: ByteArray,
        resultKey: ByteArray,
        resultIv: ByteArray
    ): ByteArray {
        return evpKDF(password, keySize, ivSize, salt, 1, KDF_DIGEST, resultKey, resultIv)
    }

    private fun evpKDF(
        password: ByteArray,
        keySize: Int,
        ivSize: Int,
        salt: ByteArray,
        iterations: Int,
        hashAlgorithm: String,
        resultKey: ByteArray,
        resultIv: ByteArray
    ): ByteArray {
        // Sizes count 32-bit words: 256 and 128 bits give 8 key words plus 4 IV words, 12 words or
        // 48 bytes.
        val targetKeySize = keySize / 32
        val targetIvSize = ivSize / 32
        val targetKeySizeEntries = targetKeySize + targetIvSize
        val derivedBytes = ByteArray(targetKeySizeEntries * 4)
        var numberOfDerivedWords = 0
        var block: ByteArray? = null
        val hash = MessageDigest.getInstance(hashAlgorithm)
        // Each MD5 digest adds 16 bytes (4 words), so 48 bytes take three rounds: D1 =
        // MD5(password+salt), D2 = MD5(D1+password+salt), D3 = MD5(D2+password+salt); key is
        // D1+D2, IV is D3.
        while (numberOfDerivedWords < targetKeySizeEntries) {
            // Skipped in the first round because block is still null; later rounds chain the
            // previous digest in front.
            block?.let { hash.update(it) }
            hash.update(password)
            block = hash.digest(salt)
            hash.reset()

            // Iterations
            for (i in 1 until iterations) {
                // With iterations of 1, as the overload above passes, this rehash loop does not
                // run.
                block = hash.digest(block)
                hash.reset()
            }
            // The min trims the last digest when fewer bytes remain, so derivedBytes is never
            // overrun.
            System.arraycopy(
                block!!, 0, derivedBytes, numberOfDerivedWords * 4,
                min(block.size, (targetKeySizeEntries - numberOfDerivedWords) * 4)
            )
            numberOfDerivedWords += block.size / 4
        }
        System.arraycopy(derivedBytes, 0, resultKey, 0, targetKeySize * 4)
        System.arraycopy(derivedBytes, targetKeySize * 4, resultIv, 0, targetIvSize * 4)
        return derivedBytes
    }

    /**
     * encrypt aes key using rsa
     */
    @Throws(Exception::class)
    private fun rsaEncrypt(aesGeneratedKey: String): String {
        var key = publicKey
        // In either case the key text is returned as given, without RSA.
        if (TextUtils.isEmpty(aesGeneratedKey) || key == null) {
            return aesGeneratedKey
        }
        val cipher = Cipher.getInstance(algorithmEncryptDecrypt)
        cipher.init(Cipher.ENCRYPT_MODE, key)
        // Base64.DEFAULT inserts line breaks, unlike the NO_WRAP used for the data field.
        return Base64.encodeToString(cipher.doFinal(aesGeneratedKey.toByteArray()), Base64.DEFAULT)
    }

    /**
     * returns the json of a map containing encrypted aeskey and encrypted request data.
     */
    fun getEncryptedRequest(data: String): String {
        var encryptedRequest: String
        try {
            val encryptedData = encrypt(data)
            val encryptedKey = rsaEncrypt(aesKey)
            val map: MutableMap<String, Any> = HashMap()
            map["data"] = encryptedData
            map["key"] = encryptedKey
            map["VersionNumber"] = Constants.APP_VERSION_Nr
            map["SourcePlatform"] = "Android"
            encryptedRequest = Gson().toJson(map)
        } catch (e: Exception) {
            encryptedRequest = ""
            Log.e("", ":AESEncrypt Exception : $e")
        }
        return encryptedRequest
    }

    /**
     * decrypts data based on cbc - 8 implementation.
     */
    public fun decryptResponse(response: String?): String? {
        return decrypt(response)
    }

    /**
     * decrypts the given text; null, empty and "{}" are returned unchanged.
     */
    private fun decrypt(cipherText: String?): String? {
        var decryptedData: String?
        try {
            if (cipherText != null && !TextUtils.isEmpty(cipherText) && cipherText != "{}") {
                val ivBytes: ByteArray
                val cipherTextBytes: ByteArray
                val keyBytes: ByteArray = Base64.decode(cipherText, Base64.NO_WRAP)
                // Bytes 0-7 are the Salted__ marker and are skipped; bytes 8-15 are the salt,
                // despite the name ivBytes; the rest is ciphertext.
                ivBytes = keyBytes.copyOfRange(8, 16)
                cipherTextBytes = keyBytes.copyOfRange(16, keyBytes.size)
                val keySize1 = ByteArray(KEY_SIZE / 8)
                val ivSize1 = ByteArray(IV_SIZE / 8)
                // Re-derives key and IV from this instance's aesKey and the read salt, so only
                // data built from the same aesKey decrypts.
                evpKDF(
                    aesKey.toByteArray(charset(CHARSET_TYPE)),
                    KEY_SIZE, IV_SIZE, ivBytes, keySize1, ivSize1
                )
                val cipher = Cipher.getInstance(HASH_CIPHER)
                val key = SecretKeySpec(keySize1, AES)
                val ivSpec = IvParameterSpec(ivSize1)
                cipher.init(Cipher.DECRYPT_MODE, key, ivSpec)
                val plaintext = cipher.doFinal(cipherTextBytes)
                // Kotlin's String(ByteArray) decodes UTF-8, the charset encrypt uses.
                decryptedData = String(plaintext)
            } else {
                decryptedData = cipherText
            }
        } catch (e: Exception) {
            // Malformed Base64, input shorter than 16 bytes, or a wrong key or padding all end
            // here with an empty string.
            decryptedData = ""
            Log.e("", ":decrypt Exception : $e")
        }
        return decryptedData
    }
}

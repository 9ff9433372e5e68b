/*
 * Builds an encrypted request and response envelope using AES-GCM with 12-byte nonces and 128-bit
 * tags. Each message is tied to newline-joined associated data that describes the exchange.
 * Callers build the same string with requestAad or responseAad on both sides and pass it to
 * encrypt and decrypt. Requests also carry an HMAC-SHA256 proof over requestCanonical, and all
 * binary fields travel as unpadded base64url.
 */
package com.valmevia.dgost.android

import java.nio.charset.StandardCharsets
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Base64
import java.util.Locale

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.Mac
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object SecureEnvelope {
    /**
     * This label is the first field of every associated-data string, so both sides must use the
     * same value or decryption fails.
     */
    const val PROTOCOL = "dgost-aesgcm-v1"
    const val NONCE_BYTES = 12
    private const val TAG_BITS = 128

    fun encode(value: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(value)

    /**
     * This throws IllegalArgumentException on input that is not valid base64url.
     */
    fun decode(value: String): ByteArray = Base64.getUrlDecoder().decode(value)

    /**
     * The fields are joined by "\n" in a fixed order. The method is uppercased with Locale.ROOT,
     * so "get" and "GET" give the same string. Any one-character difference between the two sides
     * makes the GCM tag check fail.
     */
    fun requestAad(
        method: String,
        path: String,
        deviceId: String,
        keyVersion: Int,
        requestId: String,
        timestamp: Long,
        nonce: ByteArray,
        innerContentType: String,
        innerMeta: String,
    ): String = listOf(
        PROTOCOL,
        "request",
        method.uppercase(Locale.ROOT),
        path,
        deviceId,
        keyVersion.toString(),
        requestId,
        timestamp.toString(),
        encode(nonce),
        innerContentType,
        innerMeta,
    ).joinToString("\n")

    // Request AAD followed by the base64url SHA-256 of the ciphertext
    fun requestCanonical(
        method: String,
        path: String,
        deviceId: String,
        keyVersion: Int,
        requestId: String,
        timestamp: Long,
        nonce: ByteArray,
        innerContentType: String,
        innerMeta: String,
        ciphertext: ByteArray,
    ): String = requestAad(
        method,
        path,
        deviceId,
        keyVersion,
        requestId,
        timestamp,
        nonce,
        innerContentType,
        innerMeta,
    ) + "\n" + encode(MessageDigest.getInstance("SHA-256").digest(ciphertext))

    /**
     * This mirrors requestAad, but the status replaces the method, innerMeta is dropped and the
     * label is "response". Because of this, associated data built for a request never matches data
     * built for a response.
     */
    fun responseAad(
        status: Int,
        path: String,
        deviceId: String,
        keyVersion: Int,
        requestId: String,
        timestamp: Long,
        nonce: ByteArray,
        innerContentType: String,
    ): String = listOf(
        PROTOCOL,
        "response",
        status.toString(),
        path,
        deviceId,
        keyVersion.toString(),
        requestId,
        timestamp.toString(),
        encode(nonce),
        innerContentType,
    ).joinToString("\n")

    fun encrypt(plaintext: ByteArray, secret: ByteArray, nonce: ByteArray, aad: String): ByteArray {
        // A 32-byte key selects AES-256. A key or nonce of the wrong size throws
        // IllegalArgumentException before the cipher is touched.
        require(secret.size == 32)
        require(nonce.size == NONCE_BYTES)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(secret, "AES"), GCMParameterSpec(TAG_BITS, nonce))
        cipher.updateAAD(aad.toByteArray(StandardCharsets.UTF_8))
        // The 16-byte tag is appended to the result, so output length is plaintext length plus 16.
        return cipher.doFinal(plaintext)
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun decrypt(ciphertext: ByteArray, secret: ByteArray, nonce: ByteArray, aad: String): ByteArray {
        require(secret.size == 32)
        require(nonce.size == NONCE_BYTES)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(secret, "AES"), GCMParameterSpec(TAG_BITS, nonce))
        cipher.updateAAD(aad.toByteArray(StandardCharsets.UTF_8))
        // If the ciphertext, key, nonce or associated data differ from encryption, this throws
        // AEADBadTagException, a BadPaddingException.
        return cipher.doFinal(ciphertext)
    }

    /**
     * The key length is not checked here. The 32-byte MAC encodes to 43 characters.
     */
    fun proof(canonical: String, secret: ByteArray): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret, "HmacSHA256"))
        return encode(mac.doFinal(canonical.toByteArray(StandardCharsets.UTF_8)))
    }
}

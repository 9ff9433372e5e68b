/*
 * Holds one already-encrypted request and its key material, writes its headers and ciphertext onto
 * an HttpURLConnection, then checks and decrypts the matching response. applyTo must run before
 * readBody or readText. readBody requires the response to echo this request's device, key version
 * and request id, then decrypts with authenticated data that binds status and path. close
 * zero-fills the byte arrays, so it belongs after the response is read.
 */
package com.valmevia.dgost.android

import java.io.IOException
import java.net.HttpURLConnection
import kotlin.jvm.Throws
import kotlin.math.abs
import org.json.JSONObject

class PreparedSecureRequest(
    private val path: String,
    private val method: String,
    private val deviceId: String,
    private val keyVersion: Int,
    private val requestId: String,
    private val timestamp: Long,
    private val nonce: ByteArray,
    private val innerContentType: String,
    private val encodedMeta: String,
    private val ciphertext: ByteArray,
    private val proof: String,
    private val secret: ByteArray,
) : AutoCloseable {
    @Throws(IOException::class)
    fun applyTo(connection: HttpURLConnection) {
        // The empty value is the secure marker; readBody expects the same empty-valued header on
        // encrypted responses.
        connection.setRequestProperty("X-dGost-Secure", "")
        connection.setRequestProperty("X-dGost-Device", deviceId)
        connection.setRequestProperty("X-dGost-Key-Version", keyVersion.toString())
        connection.setRequestProperty("X-dGost-Request-Id", requestId)
        connection.setRequestProperty("X-dGost-Timestamp", timestamp.toString())
        connection.setRequestProperty("X-dGost-Nonce", SecureEnvelope.encode(nonce))
        connection.setRequestProperty("X-dGost-Inner-Content-Type", innerContentType)
        if (encodedMeta.isNotEmpty()) {
            connection.setRequestProperty("X-dGost-Inner-Meta", encodedMeta)
        }
        connection.setRequestProperty("X-dGost-Proof", proof)
        // Bodiless requests never open the output stream; opening it connects, so every request
        // property must be set above this point.
        if (ciphertext.isNotEmpty()) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/vnd.dgost.encrypted")
            connection.outputStream.use { it.write(ciphertext) }
        }
    }

    fun responseIsJson(connection: HttpURLConnection): Boolean =
        responseContentType(connection).contains("json", ignoreCase = true)

    @Throws(SecureChannelException::class, IOException::class)
    fun readBody(connection: HttpURLConnection): ByteArray {
        val body = connection.responseBytes()
        // A missing or non-empty marker means a plain response, returned undecrypted after
        // checking for device-reset error codes.
        if (connection.getHeaderField("X-dGost-Secure") != "") {
            maybeResetMismatchedDevice(body)
            return body
        }
        val returnedDevice = connection.getHeaderField("X-dGost-Device").orEmpty()
        val returnedKeyVersion = connection.getHeaderField("X-dGost-Key-Version")?.toIntOrNull()
        val returnedRequest = connection.getHeaderField("X-dGost-Request-Id").orEmpty()
        // A missing or non-numeric timestamp rejects the response outright; missing device or
        // request id become empty and fail the match below.
        val returnedTimestamp = connection.getHeaderField("X-dGost-Timestamp")?.toLongOrNull()
            ?: throw SecureChannelException("Stay returned an incomplete encrypted response.")
        val returnedNonce = runCatching {
            SecureEnvelope.decode(connection.getHeaderField("X-dGost-Nonce").orEmpty())
        }.getOrElse {
            throw SecureChannelException("Stay returned an invalid encrypted response nonce.")
        }
        val innerType = connection.getHeaderField("X-dGost-Inner-Content-Type").orEmpty()
        // The response must echo this request and be fresh to within ten minutes.
        if (
            returnedDevice != deviceId ||
            returnedKeyVersion != keyVersion ||
            returnedRequest != requestId ||
            returnedNonce.size != SecureEnvelope.NONCE_BYTES ||
            innerType.isBlank() ||
            abs(System.currentTimeMillis() / 1_000L - returnedTimestamp) > MAX_SECURE_RESPONSE_CLOCK_SKEW_SECONDS
        ) {
            throw SecureChannelException("Stay returned an encrypted response for a different request or device.")
        }
        // Status, path, identifiers, returned timestamp, nonce and inner type all feed the
        // authenticated data, so altering any of them makes decryption fail.
        val aad = SecureEnvelope.responseAad(
            status = connection.responseCode,
            path = path,
            deviceId = deviceId,
            keyVersion = keyVersion,
            requestId = requestId,
            timestamp = returnedTimestamp,
            nonce = returnedNonce,
            innerContentType = innerType,
        )
        // Any decryption or authentication failure is reported as one SecureChannelException
        // without the underlying cause.
        return runCatching { SecureEnvelope.decrypt(body, secret, returnedNonce, aad) }.getOrElse {
            throw SecureChannelException("Stay's encrypted response could not be verified.")
        }
    }

    /**
     * Bytes are decoded as UTF-8, after the same checks as readBody.
     */
    @Throws(SecureChannelException::class, IOException::class)
    fun readText(connection: HttpURLConnection): String =
        readBody(connection).decodeToString()

    private fun responseContentType(connection: HttpURLConnection): String =
        if (connection.getHeaderField("X-dGost-Secure") == "") {
            connection.getHeaderField("X-dGost-Inner-Content-Type")
        } else {
            connection.contentType
        }.orEmpty()

    private fun maybeResetMismatchedDevice(body: ByteArray) {
        val code = runCatching {
            // Non-JSON bodies or a missing error object yield null, leaving the channel untouched.
            JSONObject(body.decodeToString()).optJSONObject("error")?.optString("code")
        }.getOrNull()
        // Only these two error codes reset the channel; other plain error bodies still go back to
        // the caller unchanged.
        if (code == "MOBILE_DEVICE_NOT_AVAILABLE" || code == "MOBILE_DEVICE_KEY_STALE") {
            SecureMobileChannel.resetForAccountChange()
        }
    }

    /**
     * The arrays are zeroed in place, so this object cannot decrypt a response after closing.
     */
    override fun close() {
        secret.fill(0)
        nonce.fill(0)
        ciphertext.fill(0)
    }
}

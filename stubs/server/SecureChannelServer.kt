// Stand-in for the Stay server's side of the dGost secure channel ("dgost-aesgcm-v1"), written from the
// protocol, not from the app's classes: device registration (a fresh 32-byte key, wrapped RSA-OAEP-SHA1 to the
// public key the app sends), and for each secure request the checks of device, key version, timestamp and
// X-dGost-Proof, AES-256-GCM decryption with the request AAD, and encryption of the answer with the response
// AAD and the X-dGost-* headers the app verifies (X-dGost-Secure is sent with an empty value).
package com.valmevia.dgost.android.stubs

import com.sun.net.httpserver.Headers
import java.nio.charset.StandardCharsets.UTF_8
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.RSAPublicKey
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs
import org.json.JSONObject

internal class SecureChannelServer {
    class Device(val id: String, val installationId: String, var keyVersion: Int, var key: ByteArray)

    class Envelope(
        val target: String,
        val device: Device,
        val keyVersion: Int,
        val requestId: String,
        val innerType: String,
        val meta: JSONObject?,
        val plaintext: ByteArray,
    )

    class Rejected(val reply: Reply) : Exception()

    private val devices = ConcurrentHashMap<String, Device>()
    private val random = SecureRandom()

    /** POST /api/v1/mobile/devices/register: plain JSON in and out. */
    fun register(input: JSONObject): Reply {
        val installationId = input.text("installation_id")
        val publicKey = runCatching {
            KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(input.text("public_key")))) as RSAPublicKey
        }.getOrNull()
        when {
            installationId == null -> return error(422, "MOBILE_DEVICE_INVALID", "The installation id is required.")
            publicKey == null || publicKey.modulus.bitLength() < 2048 -> return error(422, "MOBILE_DEVICE_INVALID", "The public key must be an RSA key of at least 2048 bits.")
            input.text("platform") != "android" -> return error(422, "MOBILE_DEVICE_INVALID", "Only Android devices can register.")
        }
        val key = ByteArray(32).also(random::nextBytes)
        // The same installation keeps its device id; registering again replaces the key, so requests
        // made with the old key version are answered with MOBILE_DEVICE_KEY_STALE.
        val device = devices.values.firstOrNull { it.installationId == installationId }?.apply { keyVersion += 1; this.key = key }
            ?: Device("dev-" + hex(8), installationId!!, 1, key).also { devices[it.id] = it }
        val oaep = OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT)
        val wrapped = Cipher.getInstance("RSA/ECB/OAEPPadding").apply { init(Cipher.ENCRYPT_MODE, publicKey, oaep) }.doFinal(key)
        val data = JSONObject().put("protocol", PROTOCOL).put("wrap_algorithm", "RSA-OAEP-SHA1")
            .put("device_id", device.id).put("key_version", device.keyVersion)
            .put("wrapped_key", Base64.getEncoder().encodeToString(wrapped)).put("registered_at", now())
        return json(201, JSONObject().put("data", data))
    }

    /** Checks and opens a secure request; [target] is the raw request path with its query. */
    fun open(method: String, target: String, headers: Headers, body: ByteArray): Envelope {
        val deviceId = headers.getFirst("X-dGost-Device")
            ?: throw Rejected(error(400, "MOBILE_SECURE_REQUIRED", "This endpoint only answers the dGost encrypted channel."))
        val device = devices[deviceId]
            ?: throw Rejected(error(410, "MOBILE_DEVICE_NOT_AVAILABLE", "This device is not registered with Stay. Register it again."))
        val keyVersion = headers.getFirst("X-dGost-Key-Version")?.toIntOrNull()
        if (keyVersion != device.keyVersion) {
            throw Rejected(error(410, "MOBILE_DEVICE_KEY_STALE", "This device's key was replaced. Register it again."))
        }
        val requestId = headers.getFirst("X-dGost-Request-Id").orEmpty()
        val timestamp = headers.getFirst("X-dGost-Timestamp")?.toLongOrNull()
        if (requestId.isBlank() || timestamp == null || abs(System.currentTimeMillis() / 1000 - timestamp) > MAX_SKEW_SECONDS) {
            throw Rejected(error(400, "MOBILE_REQUEST_EXPIRED", "The encrypted request is incomplete or outside the allowed time window."))
        }
        val nonce = runCatching { Base64.getUrlDecoder().decode(headers.getFirst("X-dGost-Nonce").orEmpty()) }.getOrNull()?.takeIf { it.size == 12 }
            ?: throw Rejected(error(400, "MOBILE_REQUEST_INVALID", "The request nonce is invalid."))
        val innerType = headers.getFirst("X-dGost-Inner-Content-Type").orEmpty()
        val meta = headers.getFirst("X-dGost-Inner-Meta").orEmpty()
        if (innerType.isBlank() || (body.isNotEmpty() && headers.getFirst("Content-Type") != ENCRYPTED_TYPE)) {
            throw Rejected(error(400, "MOBILE_REQUEST_INVALID", "The encrypted request is incomplete."))
        }
        val aad = listOf(PROTOCOL, "request", method.uppercase(), target, deviceId, keyVersion.toString(), requestId, timestamp.toString(), b64u(nonce), innerType, meta)
            .joinToString("\n")
        val canonical = aad + "\n" + b64u(MessageDigest.getInstance("SHA-256").digest(body))
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(device.key, "HmacSHA256")) }
        val proof = b64u(mac.doFinal(canonical.toByteArray(UTF_8)))
        if (!MessageDigest.isEqual(proof.toByteArray(UTF_8), headers.getFirst("X-dGost-Proof").orEmpty().toByteArray(UTF_8))) {
            throw Rejected(error(400, "MOBILE_PROOF_INVALID", "The request proof does not match."))
        }
        // An empty body is sent as an empty ciphertext, without a GCM tag.
        val plaintext = if (body.isEmpty()) body else runCatching { gcm(Cipher.DECRYPT_MODE, device.key, nonce, aad, body) }.getOrElse {
            throw Rejected(error(400, "MOBILE_PAYLOAD_INVALID", "The encrypted request body could not be opened."))
        }
        val metadata = if (meta.isEmpty()) null else runCatching { JSONObject(String(Base64.getUrlDecoder().decode(meta), UTF_8)) }.getOrElse {
            throw Rejected(error(400, "MOBILE_REQUEST_INVALID", "The request metadata is invalid."))
        }
        return Envelope(target, device, keyVersion, requestId, innerType, metadata, plaintext)
    }

    /** Encrypts an answer for the request it belongs to; even an empty answer carries its GCM tag. */
    fun seal(envelope: Envelope, reply: Reply): Reply {
        val nonce = ByteArray(12).also(random::nextBytes)
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        val aad = listOf(
            PROTOCOL, "response", reply.status.toString(), envelope.target, envelope.device.id, envelope.keyVersion.toString(),
            envelope.requestId, timestamp, b64u(nonce), reply.contentType,
        ).joinToString("\n")
        val headers = listOf(
            "X-dGost-Secure" to "",
            "X-dGost-Device" to envelope.device.id,
            "X-dGost-Key-Version" to envelope.keyVersion.toString(),
            "X-dGost-Request-Id" to envelope.requestId,
            "X-dGost-Timestamp" to timestamp,
            "X-dGost-Nonce" to b64u(nonce),
            "X-dGost-Inner-Content-Type" to reply.contentType,
        )
        return Reply(reply.status, gcm(Cipher.ENCRYPT_MODE, envelope.device.key, nonce, aad, reply.body), ENCRYPTED_TYPE, reply.headers + headers)
    }

    private fun gcm(mode: Int, key: ByteArray, nonce: ByteArray, aad: String, input: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(aad.toByteArray(UTF_8))
        }.doFinal(input)

    private fun error(status: Int, code: String, text: String) =
        json(status, JSONObject().put("error", JSONObject().put("code", code).put("message", text)))

    private fun b64u(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private companion object {
        const val PROTOCOL = "dgost-aesgcm-v1"
        const val ENCRYPTED_TYPE = "application/vnd.dgost.encrypted"
        const val MAX_SKEW_SECONDS = 300L
    }
}

/*
 * Keeps one device credential per installation for an encrypted request channel and uses it to
 * build encrypted, proof-carrying requests. initialize stores the application context, and every
 * later call reads SharedPreferences through it, so initialize must run first. prepare gets a
 * credential under a lock, registering with the server when none is stored. It unwraps the 32-byte
 * data key with an Android Keystore RSA key, then hands encryption and the proof to
 * SecureEnvelope. Registration sends the WebView's cookies and XSRF token and stores any cookies
 * the server sets.
 */
package com.valmevia.dgost.android

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import java.util.UUID
import javax.crypto.Cipher
import org.json.JSONObject

internal const val MAX_SECURE_RESPONSE_CLOCK_SKEW_SECONDS = 600L

internal object SecureMobileChannel {
    private const val PREFS = "dgost_secure_channel"
    private const val RSA_ALIAS = "dgost_stay_channel_rsa_v1"
    private const val DEVICE_ID = "device_id"
    private const val KEY_VERSION = "key_version"
    private const val WRAPPED_KEY = "wrapped_key"
    private const val INSTALLATION_ID = "installation_id"
    private const val REGISTERED_AT = "registered_at"
    private const val REGISTER_PATH = "/api/v1/mobile/devices/register"
    /**
     * Guards the read-or-register step so that concurrent prepare calls cannot each register a
     * separate device.
     */
    private val lock = Any()
    private val random = SecureRandom()

    /**
     * Volatile so that a context set on one thread is visible to requests prepared on other
     * threads.
     */
    @Volatile
    private var appContext: Context? = null

    fun initialize(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * Checks only the device id and the Keystore alias; readCredential also needs a positive key
     * version and a non-blank wrapped key before it accepts a credential.
     */
    fun isRegistered(): Boolean {
        val prefs = preferences()
        return prefs.contains(DEVICE_ID) && keystore().containsAlias(RSA_ALIAS)
    }

    fun prepare(
        path: String,
        method: String = "GET",
        plaintext: ByteArray = ByteArray(0),
        innerContentType: String = "application/json",
        innerMetadata: JSONObject? = null,
    ): PreparedSecureRequest {
        // When nothing usable is stored, this blocks on a network registration, so prepare can
        // perform network I/O.
        val credential = credential()
        // The plain key goes back to the caller as secret, so the caller owns that copy.
        val key = unwrap(credential.wrappedKey)
        val nonce = ByteArray(SecureEnvelope.NONCE_BYTES).also { random.nextBytes(it) }
        val requestId = UUID.randomUUID().toString()
        // Whole seconds, for example 123_456 ms becomes 123.
        val timestamp = System.currentTimeMillis() / 1_000L
        // Null metadata gives an empty string. Otherwise the JSON text is encoded as UTF-8 and
        // passed through SecureEnvelope.encode.
        val metadata = innerMetadata?.toString()
            ?.toByteArray(StandardCharsets.UTF_8)
            ?.let(SecureEnvelope::encode)
            .orEmpty()

        // The additional data binds the routing fields, ids, time, nonce, content type and
        // metadata to the ciphertext.
        val aad =
            SecureEnvelope.requestAad(
                method,
                path,
                credential.deviceId,
                credential.keyVersion,
                requestId,
                timestamp,
                nonce,
                innerContentType,
                metadata,
            )
        // An empty body is not encrypted. The canonical form still includes the empty ciphertext,
        // so the proof covers it.
        val ciphertext =
            if (plaintext.isEmpty()) ByteArray(0) else SecureEnvelope.encrypt(plaintext, key, nonce, aad)
        val canonical =
            SecureEnvelope.requestCanonical(
                method,
                path,
                credential.deviceId,
                credential.keyVersion,
                requestId,
                timestamp,
                nonce,
                innerContentType,
                metadata,
                ciphertext,
            )

        return PreparedSecureRequest(
            path = path,
            method = method.uppercase(Locale.ROOT),
            deviceId = credential.deviceId,
            keyVersion = credential.keyVersion,
            requestId = requestId,
            timestamp = timestamp,
            nonce = nonce,
            innerContentType = innerContentType,
            encodedMeta = metadata,
            ciphertext = ciphertext,
            proof = SecureEnvelope.proof(canonical, key),
            secret = key,
        )
    }

    /**
     * Keeps the installation id and the Keystore RSA key. The next credential() call therefore
     * registers again with the same installation id and public key.
     */
    fun resetForAccountChange() {
        preferences()
            .edit()
            .remove(DEVICE_ID)
            .remove(KEY_VERSION)
            .remove(WRAPPED_KEY)
            .remove(REGISTERED_AT)
            .apply()
    }

    private fun credential(): DeviceCredential =
        synchronized(lock) {
            // Any missing or invalid stored field makes readCredential return null, which triggers
            // registration.
            readCredential() ?: register()
        }

    private fun readCredential(): DeviceCredential? {
        // A stored credential whose RSA key is gone (restored app data) can no longer be unwrapped,
        // so it counts as unregistered and register() makes a new key.
        if (!keystore().containsAlias(RSA_ALIAS)) return null
        val prefs = preferences()
        val deviceId = prefs.getString(DEVICE_ID, null)?.takeIf(String::isNotBlank) ?: return null
        // A missing key version reads as 0, which is rejected by the positive check.
        val keyVersion = prefs.getInt(KEY_VERSION, 0).takeIf { it > 0 } ?: return null
        val wrappedKey = prefs.getString(WRAPPED_KEY, null)?.takeIf(String::isNotBlank) ?: return null
        return DeviceCredential(deviceId, keyVersion, wrappedKey)
    }

    private fun register(): DeviceCredential {
        ensureRsaKey()
        val prefs = preferences()
        // Generated once and persisted, so later registrations reuse the same installation id.
        val installationId =
            prefs.getString(INSTALLATION_ID, null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString(INSTALLATION_ID, it).apply() }
        val publicKey =
            Base64.getEncoder().encodeToString(
                keystore().getCertificate(RSA_ALIAS).publicKey.encoded,
            )
        // device_name is manufacturer and model joined by a space, trimmed and cut to 120
        // characters.
        val body =
            JSONObject()
                .put("installation_id", installationId)
                .put("public_key", publicKey)
                .put("device_name", listOf(Build.MANUFACTURER, Build.MODEL).joinToString(" ").trim().take(120))
                .put("app_version", BuildConfig.VERSION_NAME)
                .put("platform", "android")

        val url = PortalNavigation.urlFor(REGISTER_PATH)
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 8_000
            connection.readTimeout = 15_000
            // Redirects are off, so a redirect status falls outside 200..299 and is reported as a
            // registration error.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.doOutput = true
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            connection.setRequestProperty("X-Requested-With", "XMLHttpRequest")
            connection.setRequestProperty("X-dGost-Client", BuildConfig.VERSION_NAME)
            connection.setRequestProperty("Origin", PortalNavigation.baseUrl)
            connection.setRequestProperty("Referer", PortalNavigation.urlFor(REGISTER_PATH))
            // The WebView's session cookies and its decoded XSRF-TOKEN value go along with the
            // request.
            currentCookies()?.let { connection.setRequestProperty("Cookie", it) }
            csrfToken()?.let { connection.setRequestProperty("X-XSRF-TOKEN", it) }
            connection.outputStream.use { it.write(body.toString().toByteArray(StandardCharsets.UTF_8)) }

            // Reading responseCode sends the request and waits for the reply.
            val status = connection.responseCode
            // Cookies are captured before the status check, so cookies set by a failed response
            // are still stored.
            captureCookies(connection, REGISTER_PATH)
            val raw = String(connection.responseBytes(), StandardCharsets.UTF_8)
            // A 401 or 419 status means the user must sign in again, so this is reported
            // separately from other failures.
            if (status == 401 || status == 419) throw SecureChannelSignInRequired()
            // The server's error.message is used when present and non-blank. Otherwise the generic
            // text includes the status, such as "(500)".
            if (status !in 200..299) {
                val error =
                    runCatching {
                        JSONObject(raw).optJSONObject("error")?.optString("message")?.takeIf(String::isNotBlank)
                    }.getOrNull()
                throw SecureChannelException(
                    error ?: "Stay could not register this app's encrypted connection ($status).",
                )
            }

            val data = JSONObject(raw).getJSONObject("data")
            // A protocol or wrap algorithm mismatch throws from require and is turned into the
            // generic failure below.
            require(data.getString("protocol") == SecureEnvelope.PROTOCOL)
            require(data.getString("wrap_algorithm") == "RSA-OAEP-SHA1")
            val credential =
                DeviceCredential(
                    deviceId = data.getString("device_id"),
                    keyVersion = data.getInt("key_version"),
                    wrappedKey = data.getString("wrapped_key"),
                )
            // Make sure the wrapped key unwraps here before storing it, then wipe the plain copy.
            val dataKey = unwrap(credential.wrappedKey)
            // The size check still holds after zeroing, because fill changes the contents but not
            // the length.
            dataKey.fill(0)
            check(dataKey.size == 32)
            prefs
                .edit()
                .putString(DEVICE_ID, credential.deviceId)
                .putInt(KEY_VERSION, credential.keyVersion)
                .putString(WRAPPED_KEY, credential.wrappedKey)
                .putString(REGISTERED_AT, data.optString("registered_at"))
                .apply()
            return credential
        } catch (error: SecureChannelException) {
            throw error
        } catch (_: Exception) {
            throw SecureChannelException("Stay could not establish this app's encrypted connection.")
        } finally {
            // Runs on every path, including early throws.
            connection.disconnect()
        }
    }

    /**
     * Creates a decryption-only 3072-bit RSA key that accepts OAEP with SHA-1 or SHA-256 digests.
     * No user authentication is required, so unwrapping works without a lock-screen prompt.
     */
    private fun ensureRsaKey() {
        if (keystore().containsAlias(RSA_ALIAS)) return
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore").apply {
            initialize(
                KeyGenParameterSpec.Builder(RSA_ALIAS, KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(3_072)
                    .setDigests(KeyProperties.DIGEST_SHA1, KeyProperties.DIGEST_SHA256)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .setUserAuthenticationRequired(false)
                    .build(),
            )
            generateKeyPair()
        }
    }

    /**
     * Base64-decodes the server's wrapped key and decrypts it with RSA-OAEP SHA-1. Any result that
     * is not 32 bytes fails require with IllegalArgumentException.
     */
    private fun unwrap(encoded: String): ByteArray {
        val key = keystore().getKey(RSA_ALIAS, null)
        val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding").apply {
            init(Cipher.DECRYPT_MODE, key)
        }
        return cipher.doFinal(Base64.getDecoder().decode(encoded)).also {
            require(it.size == 32)
        }
    }

    /**
     * Throws IllegalStateException when initialize has not run.
     */
    private fun preferences(): SharedPreferences =
        (
            appContext
                ?: throw IllegalStateException("SecureMobileChannel.initialize must run before a native Stay request.")
        ).getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Each call creates and loads a new KeyStore instance.
     */
    private fun keystore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun currentCookies(): String? =
        CookieManager.getInstance().getCookie(PortalNavigation.baseUrl)?.takeIf(String::isNotBlank)

    /**
     * Takes the value after the first '=' of the XSRF-TOKEN cookie and URL-decodes it. For
     * example, "a=1; XSRF-TOKEN=abc%3D" yields "abc=". It returns null when there are no cookies
     * or no such cookie.
     */
    private fun csrfToken(): String? =
        currentCookies()
            ?.split(';')
            ?.asSequence()
            ?.map(String::trim)
            ?.firstOrNull { it.startsWith("XSRF-TOKEN=") }
            ?.substringAfter('=')
            ?.let { URLDecoder.decode(it, StandardCharsets.UTF_8.name()) }

    /**
     * Every Set-Cookie header, whatever its letter case, is stored against the request path's URL.
     * flush then persists the cookie store.
     */
    private fun captureCookies(connection: HttpURLConnection, path: String) {
        connection.headerFields
            .filterKeys { it.equals("Set-Cookie", ignoreCase = true) }
            .values
            .flatten()
            .forEach { CookieManager.getInstance().setCookie(PortalNavigation.urlFor(path), it) }
        CookieManager.getInstance().flush()
    }

    /**
     * The fields stored in preferences. The wrapped key remains Base64 text, and only unwrap can
     * turn it into the plain key.
     */
    private data class DeviceCredential(
        val deviceId: String,
        val keyVersion: Int,
        val wrappedKey: String,
    )
}

/**
 * Reads the body stream for 2xx and 3xx statuses and the error stream otherwise. A null stream
 * gives an empty array.
 */
internal fun HttpURLConnection.responseBytes(): ByteArray {
    val stream = if (responseCode in 200..399) inputStream else errorStream
    return stream?.use { it.readBytes() } ?: ByteArray(0)
}

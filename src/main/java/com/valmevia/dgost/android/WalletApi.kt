/*
 * Loads a wallet snapshot from the Stay portal and submits withdrawal requests over
 * HttpURLConnection, sharing the WebView cookie jar through CookieManager. Each public call first
 * tries the mobile API path with a request prepared by SecureMobileChannel. Only when that attempt
 * returns 404 does it retry the web path as an Inertia request, with no secure channel. Private
 * sealed results keep NotAvailable separate so this fallback can be detected, and public() then
 * maps them to the caller's result types. Every request sends cookies from CookieManager and
 * writes Set-Cookie headers back in its finally block, so the session and XSRF token carry over
 * between calls and the WebView.
 */
package com.valmevia.dgost.android

import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal class WalletApi {
    /**
     * Runs the blocking network work on the IO dispatcher. If the web fallback also answers 404,
     * public() turns that NotAvailable into a Failed message.
     */
    suspend fun load(): WalletLoadResult = withContext(Dispatchers.IO) {
        when (val result = fetchWallet(MOBILE_WALLET_PATH, inertia = false)) {
            InternalLoadResult.NotAvailable -> fetchWallet(WEB_WALLET_PATH, inertia = true).public()
            else -> result.public()
        }
    }

    suspend fun requestWithdrawal(
        amount: String,
        beneficiaryName: String,
        iban: String,
        idempotencyKey: String,
    ): WalletWithdrawalResult = withContext(Dispatchers.IO) {
        // Only the beneficiary name and IBAN are trimmed; amount and idempotency key are sent
        // exactly as given. The same payload object serves both attempts, so a fallback request
        // carries the same idempotency key.
        val payload = JSONObject()
            .put("amount", amount)
            .put("beneficiary_name", beneficiaryName.trim())
            .put("iban", iban.trim())
            .put("idempotency_key", idempotencyKey)
        // Falls back to the web path only on NotAvailable, which postWithdrawal produces only for
        // HTTP 404.
        when (val result = postWithdrawal(MOBILE_WITHDRAWAL_PATH, payload, inertia = false)) {
            InternalWithdrawalResult.NotAvailable ->
                postWithdrawal(WEB_WITHDRAWAL_PATH, payload, inertia = true).public()
            else -> result.public()
        }
    }

    /**
     * Missing summary, balance or fee problems throw IllegalArgumentException; fetchWallet catches
     * it and returns its message as Failed.
     */
    internal fun parseSnapshot(root: JSONObject): WalletSnapshot {
        // The payload may sit under "data", under "props", or at the root.
        val data = root.optJSONObject("data") ?: root.optJSONObject("props") ?: root
        val summary = data.optJSONObject("summary")
            ?: throw IllegalArgumentException("Stay returned no wallet summary.")
        val balance = summary.requiredText("balance")
        val withdrawalFee = summary.requiredText("withdrawal_fee")
        // Currency defaults to EUR, and that value is also the default for any withdrawal or entry
        // that has no currency of its own.
        val currency = summary.text("currency") ?: "EUR"
        // An empty object stands in for a missing destination, so beneficiary name and IBAN fall
        // back to empty strings instead of failing.
        val payoutDestination = data.optJSONObject("payout_destination") ?: JSONObject()
        // The balance is kept both as the server's text and as cents; a value that serverCents
        // cannot convert rejects the whole snapshot.
        val balanceCents = WalletMoney.serverCents(balance)
            ?: throw IllegalArgumentException("Stay returned an invalid wallet balance.")
        val commissionRate = summary.text("commission_rate") ?: "0.00"
        val withdrawalFeeCents = WalletMoney.serverCents(withdrawalFee)
            ?: throw IllegalArgumentException("Stay returned an invalid withdrawal fee.")
        val beneficiaryName = payoutDestination.text("beneficiary_name") ?: ""
        val iban = payoutDestination.text("iban") ?: ""
        val withdrawalsJson = data.optJSONArray("withdrawals")
        // Items that are not objects are skipped, but the index still advances, so fallback ids
        // follow array position: for [1, {}] the object gets id "withdrawal-1".
        val withdrawals = buildList {
            if (withdrawalsJson != null) {
                for (index in 0 until withdrawalsJson.length()) {
                    val item = withdrawalsJson.optJSONObject(index) ?: continue
                    add(
                        WalletWithdrawal(
                            item.text("id") ?: "withdrawal-$index",
                            item.text("requested_amount") ?: "0.00",
                            item.text("fee") ?: "0.00",
                            item.text("transfer_amount") ?: "0.00",
                            item.text("currency") ?: currency,
                            item.text("status") ?: "requested",
                            item.text("created_at"),
                        ),
                    )
                }
            }
        }
        val entriesJson = data.optJSONArray("entries")
        // Same skipping rule as withdrawals; an entry without fields becomes type "entry", amount
        // "0.00", description "Wallet activity".
        val entries = buildList {
            if (entriesJson != null) {
                for (index in 0 until entriesJson.length()) {
                    val item = entriesJson.optJSONObject(index) ?: continue
                    add(
                        WalletEntry(
                            item.text("id") ?: "entry-$index",
                            item.text("type") ?: "entry",
                            item.text("amount") ?: "0.00",
                            item.text("currency") ?: currency,
                            item.text("description") ?: "Wallet activity",
                            item.text("created_at"),
                        ),
                    )
                }
            }
        }
        // Arguments are positional, so their order must match the WalletSnapshot constructor.
        return WalletSnapshot(
            balance,
            balanceCents,
            currency,
            commissionRate,
            withdrawalFee,
            withdrawalFeeCents,
            beneficiaryName,
            iban,
            withdrawals,
            entries,
        )
    }

    private fun fetchWallet(path: String, inertia: Boolean): InternalLoadResult {
        // The secure channel is prepared only for the mobile path, and its failures return before
        // any connection is opened. The sign-in exception is caught before the general
        // SecureChannelException handler.
        val secure = if (!inertia) {
            try {
                SecureMobileChannel.prepare(path)
            } catch (_: SecureChannelSignInRequired) {
                return InternalLoadResult.SignInRequired
            } catch (exception: SecureChannelException) {
                return InternalLoadResult.Failed(exception.message ?: "The encrypted Stay connection is unavailable.")
            }
        } else {
            null
        }
        // The finally block has not been entered yet, so the prepared secure request must be
        // closed here.
        val connection = open(path) ?: run {
            secure?.close()
            return InternalLoadResult.Failed("Could not open the Stay connection.")
        }
        return try {
            connection.requestMethod = "GET"
            configure(connection, path, inertia)
            // Secure request data is applied after the common headers from configure.
            secure?.applyTo(connection)
            when (val status = connection.responseCode) {
                HttpURLConnection.HTTP_OK -> {
                    val body = readBody(connection, secure)
                    // With a secure request, that request decides whether the response is JSON;
                    // otherwise the Content-Type header decides.
                    val isJson = secure?.responseIsJson(connection) ?: connection.contentType
                        .orEmpty()
                        .contains("json", ignoreCase = true)
                    // A non-JSON page is treated as needing sign-in.
                    if (isJson) InternalLoadResult.Ready(parseSnapshot(JSONObject(body)))
                    else InternalLoadResult.SignInRequired
                }
                // Status 419 is handled the same way as 401.
                HttpURLConnection.HTTP_UNAUTHORIZED,
                419 -> InternalLoadResult.SignInRequired
                HttpURLConnection.HTTP_FORBIDDEN -> InternalLoadResult.AccessDenied
                // This 404 result is the signal load() uses to retry on the web path.
                HttpURLConnection.HTTP_NOT_FOUND -> InternalLoadResult.NotAvailable
                else -> InternalLoadResult.Failed("Stay returned $status.")
            }
        } catch (exception: SecureChannelException) {
            InternalLoadResult.Failed(exception.message ?: "Stay's encrypted response could not be verified.")
        } catch (exception: IllegalArgumentException) {
            InternalLoadResult.Failed(exception.message ?: "Stay returned an invalid wallet.")
        } catch (_: Exception) {
            InternalLoadResult.Failed("Stay could not be reached. Check the connection and try again.")
        } finally {
            secure?.close()
            captureCookies(connection, path)
            connection.disconnect()
        }
    }

    private fun postWithdrawal(
        path: String,
        payload: JSONObject,
        inertia: Boolean,
    ): InternalWithdrawalResult {
        // On the mobile path the UTF-8 body bytes are given to prepare; on the web path no secure
        // request exists and the body is written directly below.
        val secure = if (!inertia) {
            try {
                SecureMobileChannel.prepare(path, "POST", payload.toString().toByteArray(StandardCharsets.UTF_8))
            } catch (_: SecureChannelSignInRequired) {
                return InternalWithdrawalResult.SignInRequired
            } catch (exception: SecureChannelException) {
                return InternalWithdrawalResult.Failed(exception.message ?: "The encrypted Stay connection is unavailable.")
            }
        } else {
            null
        }
        val connection = open(path) ?: run {
            secure?.close()
            return InternalWithdrawalResult.Failed("Could not open the Stay connection.")
        }
        return try {
            connection.requestMethod = "POST"
            // Redirects are not followed, so a 302 or 303 from the web route reaches the status
            // switch and counts as success.
            connection.instanceFollowRedirects = false
            configure(connection, path, inertia)
            // The header is added only when the cookie jar holds an XSRF-TOKEN cookie.
            csrfToken()?.let { connection.setRequestProperty("X-XSRF-TOKEN", it) }
            if (secure != null) {
                secure.applyTo(connection)
            } else {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                connection.outputStream.bufferedWriter(StandardCharsets.UTF_8).use { writer ->
                    writer.write(payload.toString())
                }
            }
            when (connection.responseCode) {
                HttpURLConnection.HTTP_OK,
                HttpURLConnection.HTTP_CREATED,
                HttpURLConnection.HTTP_ACCEPTED,
                HttpURLConnection.HTTP_MOVED_TEMP,
                HttpURLConnection.HTTP_SEE_OTHER,
                -> {
                    // The server's JSON "message" is used when present; a non-JSON or empty body
                    // gives the default text.
                    val message = readOptionalJsonMessage(connection, secure)
                        ?: "Withdrawal requested. The updated balance is loading from Stay."
                    InternalWithdrawalResult.Success(message)
                }
                // For 409 and 422 the first field error or top-level message is shown, with a
                // different default text for each status.
                HttpURLConnection.HTTP_CONFLICT -> InternalWithdrawalResult.ValidationFailed(
                    parseError(readBody(connection, secure)) ?: "This withdrawal could not be completed.",
                )
                422 -> InternalWithdrawalResult.ValidationFailed(
                    parseError(readBody(connection, secure)) ?: "Check the withdrawal details and try again.",
                )
                HttpURLConnection.HTTP_UNAUTHORIZED,
                419,
                -> InternalWithdrawalResult.SignInRequired
                HttpURLConnection.HTTP_FORBIDDEN -> InternalWithdrawalResult.AccessDenied
                HttpURLConnection.HTTP_NOT_FOUND -> InternalWithdrawalResult.NotAvailable
                else -> InternalWithdrawalResult.Failed(
                    parseError(readBody(connection, secure)) ?: "Stay returned ${connection.responseCode}.",
                )
            }
        } catch (exception: SecureChannelException) {
            InternalWithdrawalResult.Failed(exception.message ?: "Stay's encrypted response could not be verified.")
        } catch (_: Exception) {
            InternalWithdrawalResult.Failed(
                "The result is uncertain. Do not submit again until you refresh the wallet and check recent withdrawals.",
            )
        } finally {
            secure?.close()
            captureCookies(connection, path)
            connection.disconnect()
        }
    }

    /**
     * Any Throwable, including a malformed URL from urlFor, becomes null, and callers report that
     * as a failure to open.
     */
    private fun open(path: String): HttpURLConnection? = try {
        URL(PortalNavigation.urlFor(path)).openConnection() as HttpURLConnection
    } catch (_: Throwable) {
        null
    }

    private fun configure(
        connection: HttpURLConnection,
        path: String,
        inertia: Boolean,
    ) {
        // Timeouts are in milliseconds: 8 seconds to connect, 15 seconds to read.
        connection.connectTimeout = 8_000
        connection.readTimeout = 15_000
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("X-Requested-With", "XMLHttpRequest")
        connection.setRequestProperty("X-dGost-Client", BuildConfig.VERSION_NAME)
        connection.setRequestProperty("Cache-Control", "no-cache")
        connection.setRequestProperty("Origin", PortalNavigation.baseUrl)
        connection.setRequestProperty("Referer", PortalNavigation.urlFor(path))
        // The Inertia header is sent only for web-path requests.
        if (inertia) connection.setRequestProperty("X-Inertia", "true")
        // All cookies for the base URL are forwarded as one Cookie header, which is left out when
        // blank.
        CookieManager.getInstance().getCookie(PortalNavigation.baseUrl)
            ?.takeIf { it.isNotBlank() }
            ?.let { connection.setRequestProperty("Cookie", it) }
    }

    /**
     * Takes the first XSRF-TOKEN pair and URL-decodes its value. For "a=1; XSRF-TOKEN=abc%3D" the
     * result is "abc="; substringAfter splits at the first '=' only, so '=' inside the value
     * survives.
     */
    private fun csrfToken(): String? {
        val cookie = CookieManager.getInstance().getCookie(PortalNavigation.baseUrl) ?: return null
        return cookie.split(';')
            .map { it.trim() }
            .firstOrNull { it.startsWith("XSRF-TOKEN=") }
            ?.substringAfter('=')
            ?.let { URLDecoder.decode(it, StandardCharsets.UTF_8.name()) }
    }

    /**
     * The header map has a null key for the status line; the equals check on a nullable key drops
     * it. Cookies are stored under the request URL, and flush persists them.
     */
    private fun captureCookies(connection: HttpURLConnection, path: String) {
        connection.headerFields
            .filterKeys { it?.equals("Set-Cookie", ignoreCase = true) == true }
            .values
            .flatten()
            .forEach { CookieManager.getInstance().setCookie(PortalNavigation.urlFor(path), it) }
        CookieManager.getInstance().flush()
    }

    private fun readBody(connection: HttpURLConnection): String {
        // Statuses 200 to 399 are read from the input stream and others from the error stream; a
        // null error stream yields an empty string.
        val stream = if (connection.responseCode in 200..399) connection.inputStream else connection.errorStream
        return stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
    }

    /**
     * The secure request reads the body when it exists and returns text; otherwise the plain
     * reader is used.
     */
    private fun readBody(connection: HttpURLConnection, secure: PreparedSecureRequest?): String =
        secure?.readText(connection) ?: readBody(connection)

    private fun readOptionalJsonMessage(
        connection: HttpURLConnection,
        secure: PreparedSecureRequest?,
    ): String? {
        val isJson = secure?.responseIsJson(connection)
            ?: connection.contentType.orEmpty().contains("json", ignoreCase = true)
        // A non-JSON response returns null without reading the body.
        val body = if (isJson) readBody(connection, secure) else return null
        if (body.isBlank()) return null
        // Unparsable JSON or a missing "message" gives null, letting the caller use its default
        // text.
        return runCatching { JSONObject(body).text("message") }.getOrNull()
    }

    /**
     * Returns the first non-blank error across the "errors" keys in iteration order, else the
     * top-level "message", else null on any parse failure. For {"errors":{"iban":["Invalid
     * IBAN"]}} the result is "Invalid IBAN".
     */
    private fun parseError(body: String): String? = runCatching {
        val json = JSONObject(body)
        val errors = json.optJSONObject("errors")
        errors?.keys()?.asSequence()
            ?.flatMap { key -> errors.valueMessages(key) }
            ?.firstOrNull()
            ?: json.text("message")
    }.getOrNull()

    /**
     * Array items are converted with optString and blank ones are dropped; a plain string is used
     * as is; any other type gives nothing.
     */
    private fun JSONObject.valueMessages(key: String): Sequence<String> = when (val value = opt(key)) {
        is JSONArray -> sequence {
            for (index in 0 until value.length()) {
                value.optString(index).takeIf { it.isNotBlank() }?.let { yield(it) }
            }
        }
        is String -> sequenceOf(value)
        else -> emptySequence()
    }

    /**
     * NotAvailable exists so the caller can tell a 404 apart and fall back; public() then turns it
     * into a Failed message.
     */
    private sealed interface InternalLoadResult {
        data class Ready(val snapshot: WalletSnapshot) : InternalLoadResult
        data object SignInRequired : InternalLoadResult
        data object AccessDenied : InternalLoadResult
        data object NotAvailable : InternalLoadResult
        data class Failed(val message: String) : InternalLoadResult

        fun public(): WalletLoadResult = when (this) {
            is InternalLoadResult.Ready -> WalletLoadResult.Ready(snapshot)
            InternalLoadResult.SignInRequired -> WalletLoadResult.SignInRequired
            InternalLoadResult.AccessDenied -> WalletLoadResult.AccessDenied
            InternalLoadResult.NotAvailable -> WalletLoadResult.Failed("Stay has not enabled the wallet connection yet.")
            is InternalLoadResult.Failed -> WalletLoadResult.Failed(message)
        }
    }

    /**
     * Same pattern as the load result, with ValidationFailed added for 409 and 422 responses.
     */
    private sealed interface InternalWithdrawalResult {
        data class Success(val message: String) : InternalWithdrawalResult
        data class ValidationFailed(val message: String) : InternalWithdrawalResult
        data object SignInRequired : InternalWithdrawalResult
        data object AccessDenied : InternalWithdrawalResult
        data object NotAvailable : InternalWithdrawalResult
        data class Failed(val message: String) : InternalWithdrawalResult

        fun public(): WalletWithdrawalResult = when (this) {
            is InternalWithdrawalResult.Success -> WalletWithdrawalResult.Success(message)
            is InternalWithdrawalResult.ValidationFailed -> WalletWithdrawalResult.ValidationFailed(message)
            InternalWithdrawalResult.SignInRequired -> WalletWithdrawalResult.SignInRequired
            InternalWithdrawalResult.AccessDenied -> WalletWithdrawalResult.AccessDenied
            InternalWithdrawalResult.NotAvailable -> WalletWithdrawalResult.Failed("Stay has not enabled wallet withdrawals yet.")
            is InternalWithdrawalResult.Failed -> WalletWithdrawalResult.Failed(message)
        }
    }

    /**
     * These are paths only; PortalNavigation.urlFor turns them into full URLs for requests and the
     * Referer header.
     */
    private companion object {
        const val MOBILE_WALLET_PATH = "/api/v1/mobile/wallet"
        const val WEB_WALLET_PATH = "/wallet"
        const val MOBILE_WITHDRAWAL_PATH = "/api/v1/mobile/wallet/withdrawals"
        const val WEB_WITHDRAWAL_PATH = "/wallet/withdrawals"
    }
}

/*
 * Builds a debug report as JSON (a random report id, app version, clipped surface, diagnostic and
 * comment text, and a Base64 screenshot) and posts it to one portal path on the IO dispatcher. The
 * encoded body goes to SecureMobileChannel.prepare before any connection opens. The prepared
 * request then adds its part to the connection and reads the reply. Session cookies and an XSRF
 * token from the WebView cookie store go along as headers. Every outcome of the request step,
 * thrown errors included, returns as a DebugReportResult value.
 */
package com.valmevia.dgost.android

import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class DebugReportApi {

    /**
     * The blocking network work runs on Dispatchers.IO, so callers may suspend from the main
     * thread.
     */
    suspend fun submit(
        screenshot: DebugScreenshot,
        surface: String,
        diagnostic: String,
        comment: String?,
    ): DebugReportResult = withContext(Dispatchers.IO) {
        request(payload(screenshot, surface, diagnostic, comment))
    }

    /**
     * Text fields are cut to fixed lengths. A comment that is null or blank after trimming is sent
     * as JSON null, so "  " becomes null. Each call makes a new client_report_id.
     */
    internal fun payload(
        screenshot: DebugScreenshot,
        surface: String,
        diagnostic: String,
        comment: String?,
    ): JSONObject = JSONObject()
        .put("client_report_id", UUID.randomUUID().toString())
        .put("app_version", BuildConfig.VERSION_NAME)
        .put("version_code", BuildConfig.VERSION_CODE)
        .put("surface", surface.take(80))
        .put("diagnostic", diagnostic.take(1000))
        .put("comment", comment?.trim()?.take(1000)?.takeIf(String::isNotEmpty) ?: JSONObject.NULL)
        .put(
            "screenshot",
            JSONObject()
                .put("file_name", screenshot.fileName.take(160))
                .put("mime_type", screenshot.mimeType)
                .put("base64", Base64.getEncoder().encodeToString(screenshot.bytes)),
        )

    private fun request(payload: JSONObject): DebugReportResult {
        val body = payload.toString().toByteArray(StandardCharsets.UTF_8)
        // A sign-in failure from prepare becomes SignInRequired. Other channel errors become
        // Failed with their message or a fallback text.
        val preparedRequest = try {
            SecureMobileChannel.prepare(PATH, "POST", body)
        } catch (_: SecureChannelSignInRequired) {
            return DebugReportResult.SignInRequired
        } catch (error: SecureChannelException) {
            return DebugReportResult.Failed(error.message ?: "The encrypted Stay connection is unavailable.")
        }

        val connection = runCatching {
            URL(PortalNavigation.urlFor(PATH)).openConnection() as HttpURLConnection
        }.getOrElse {
            // The prepared request is closed here because the finally block below is not reached
            // on this path.
            preparedRequest.close()
            return DebugReportResult.Failed("Could not open the Stay connection.")
        }

        return try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 10_000
            connection.readTimeout = 30_000
            // Redirects are not followed, so a 3xx status falls to the else branch as Failed.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("X-Requested-With", "XMLHttpRequest")
            connection.setRequestProperty("X-dGost-Client", BuildConfig.VERSION_NAME)
            connection.setRequestProperty("Origin", PortalNavigation.baseUrl)
            connection.setRequestProperty("Referer", PortalNavigation.urlFor(PATH))
            // Each header is left out when its value is absent, such as when the cookie store has
            // nothing for the base URL.
            currentCookies()?.let { connection.setRequestProperty("Cookie", it) }
            csrfToken()?.let { connection.setRequestProperty("X-XSRF-TOKEN", it) }
            preparedRequest.applyTo(connection)

            when (val statusCode = connection.responseCode) {
                in 200..299 -> {
                    val response = JSONObject(preparedRequest.readText(connection))
                    // The reply may wrap its fields in "data" or put them at top level. A missing
                    // or blank id gives a null reportId.
                    val data = response.optJSONObject("data") ?: response
                    DebugReportResult.Sent(
                        reportId = data.optString("id").trim().takeIf(String::isNotEmpty),
                        copiedToTelegram = data.optBoolean("copied_to_telegram", false),
                    )
                }
                401, 419 -> DebugReportResult.SignInRequired
                403 -> DebugReportResult.AccessDenied
                404 -> DebugReportResult.EndpointUnavailable
                else -> {
                    // A JSON "message" from the body is used if present; otherwise a 500, for
                    // example, gives "Stay returned 500."
                    val message = runCatching {
                        JSONObject(preparedRequest.readText(connection)).optString("message").trim()
                    }.getOrNull()?.takeIf(String::isNotEmpty) ?: "Stay returned $statusCode."
                    DebugReportResult.Failed(message)
                }
            }
        } catch (error: SecureChannelException) {
            // Channel errors thrown while sending or reading keep their own message. Any other
            // exception gets a generic retry text.
            DebugReportResult.Failed(error.message ?: "Stay's encrypted response could not be verified.")
        } catch (_: Exception) {
            DebugReportResult.Failed("Stay could not receive this report. Check the connection and try again.")
        } finally {
            // Closing, zeroing and disconnecting run on every path once the connection is open,
            // including the returns from the when.
            preparedRequest.close()
            // Wipe the plaintext request body from memory.
            body.fill(0)
            connection.disconnect()
        }
    }

    private fun currentCookies(): String? {
        val cookies = CookieManager.getInstance().getCookie(PortalNavigation.baseUrl)
        return cookies?.takeIf(String::isNotBlank)
    }

    /**
     * Takes the first cookie named XSRF-TOKEN and URL-decodes its value, so "a=1; XSRF-TOKEN=x%3D"
     * gives "x=".
     */
    private fun csrfToken(): String? {
        val cookies = currentCookies() ?: return null
        return cookies.split(';').asSequence()
            .map { it.trim() }
            .firstOrNull { it.startsWith("XSRF-TOKEN=") }
            ?.substringAfter('=')
            ?.let { URLDecoder.decode(it, StandardCharsets.UTF_8.name()) }
    }

    private companion object {
        const val PATH = "/api/v1/mobile/feedback-reports"
    }
}

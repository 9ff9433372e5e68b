/*
 * Loads and changes the user's company workspace over HTTP, using the WebView CookieManager store
 * as the session. load() sends an encrypted GET to the bootstrap path and maps the status code to
 * a CompanyWorkspaceResult. On success, parseSnapshot turns the JSON into a snapshot. switchTo()
 * first posts the chosen id as a form with the XSRF token taken from the cookies, and reloads the
 * bootstrap only when the switch is accepted. Every request sends the stored cookies and stores
 * any Set-Cookie replies afterwards, so cookies set by a switch are sent with the reload that
 * follows.
 */
package com.valmevia.dgost.android

import android.webkit.CookieManager
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal class WorkspaceApi {
    /**
     * Both paths are relative and are resolved against the portal base by PortalNavigation.urlFor.
     */
    private val BOOTSTRAP_PATH = "/api/v1/mobile/bootstrap"
    private val SWITCH_PATH = "/workspace/switch"

    /**
     * The network work blocks, so it runs on the IO dispatcher.
     */
    suspend fun load(): CompanyWorkspaceResult =
        withContext(Dispatchers.IO) { loadBlocking() }

    suspend fun switchTo(workspaceId: String): CompanyWorkspaceResult = withContext(Dispatchers.IO) {
        // A blank id fails before any network call is made.
        if (workspaceId.isBlank()) return@withContext CompanyWorkspaceResult.Failed("Choose a company workspace.")
        // switchBlocking returns null only when the switch is accepted. A failure or sign-in
        // result is returned as is, so the reload runs only after an accepted switch.
        switchBlocking(workspaceId)?.let { return@withContext it }
        loadBlocking()
    }

    private fun loadBlocking(): CompanyWorkspaceResult {
        val encrypted = try {
            // The encrypted request is prepared before the connection is opened. A sign-in error
            // maps to SignInRequired, and any other channel error maps to Failed with its message.
            SecureMobileChannel.prepare(BOOTSTRAP_PATH)
        } catch (_: SecureChannelSignInRequired) {
            return CompanyWorkspaceResult.SignInRequired
        } catch (failure: SecureChannelException) {
            return CompanyWorkspaceResult.Failed(failure.message ?: "The encrypted dGost connection is unavailable.")
        }
        val connection = open(BOOTSTRAP_PATH) ?: run {
            // The finally block below is not reached on this path, so the prepared channel must be
            // closed here.
            encrypted.close()
            return CompanyWorkspaceResult.Failed("Could not open the dGost connection.")
        }
        return try {
            connection.requestMethod = "GET"
            configure(connection, BOOTSTRAP_PATH)
            encrypted.applyTo(connection)
            when (connection.responseCode) {
                // A 200 reply that the channel does not accept as JSON is treated as a lost
                // session instead of being parsed.
                HttpURLConnection.HTTP_OK -> if (!encrypted.responseIsJson(connection)) {
                    CompanyWorkspaceResult.SignInRequired
                } else CompanyWorkspaceResult.Ready(parseSnapshot(JSONObject(encrypted.readText(connection))))
                // 419 is handled the same way as 401.
                HttpURLConnection.HTTP_UNAUTHORIZED, 419 -> CompanyWorkspaceResult.SignInRequired
                HttpURLConnection.HTTP_FORBIDDEN -> CompanyWorkspaceResult.Failed("This account cannot load company workspaces.")
                else -> CompanyWorkspaceResult.Failed("dGost returned ${connection.responseCode}.")
            }
        } catch (failure: SecureChannelException) {
            // This catch comes before the generic one so the channel's own message is kept. JSON
            // parse errors fall through to the generic catch.
            CompanyWorkspaceResult.Failed(failure.message ?: "The encrypted dGost response could not be verified.")
        } catch (_: Exception) {
            CompanyWorkspaceResult.Failed("dGost could not be reached. Check the connection and try again.")
        } finally {
            // Cookies are stored even on failure or an error status, and this happens before
            // disconnect while the headers are still readable.
            encrypted.close()
            captureCookies(connection, BOOTSTRAP_PATH)
            connection.disconnect()
        }
    }

    // Returns null when the switch was accepted and the workspace should be reloaded.
    private fun switchBlocking(workspaceId: String): CompanyWorkspaceResult? {
        val connection = open(SWITCH_PATH) ?: return CompanyWorkspaceResult.Failed("Could not open the company switch command.")
        return try {
            connection.requestMethod = "POST"
            configure(connection, SWITCH_PATH)
            connection.instanceFollowRedirects = false
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            // The header is added only when an XSRF-TOKEN cookie exists.
            csrfToken()?.let { connection.setRequestProperty("X-XSRF-TOKEN", it) }
            // For example, an id of "a b" is sent as tenant_id=a+b.
            val body = "tenant_id=${
                URLEncoder.encode(
                    workspaceId,
                    StandardCharsets.UTF_8.name(),
                )
            }"
            connection.outputStream.use { it.write(body.toByteArray(StandardCharsets.UTF_8)) }
            when (connection.responseCode) {
                HttpURLConnection.HTTP_OK -> null
                HttpURLConnection.HTTP_UNAUTHORIZED, 419 -> CompanyWorkspaceResult.SignInRequired
                HttpURLConnection.HTTP_FORBIDDEN -> CompanyWorkspaceResult.Failed("That company workspace is not available to this account.")
                // For 422, the server's validation text is used when the error body provides one.
                422 -> CompanyWorkspaceResult.Failed(parseError(connection) ?: "That company workspace is not available to this account.")
                // Redirects are not followed, so a 302 or 303 reply counts as acceptance, the same
                // as 200.
                HttpURLConnection.HTTP_MOVED_TEMP, HttpURLConnection.HTTP_SEE_OTHER -> null
                else -> CompanyWorkspaceResult.Failed("dGost returned ${connection.responseCode}.")
            }
        } catch (_: Exception) {
            CompanyWorkspaceResult.Failed("The company could not be changed. Check the connection and try again.")
        } finally {
            captureCookies(connection, SWITCH_PATH)
            connection.disconnect()
        }
    }

    /**
     * Any failure to build the URL or create the connection gives null, and callers turn that into
     * Failed. No network traffic happens here.
     */
    private fun open(path: String): HttpURLConnection? = runCatching {
        URL(PortalNavigation.urlFor(path)).openConnection() as HttpURLConnection
    }.getOrNull()

    private fun configure(connection: HttpURLConnection, path: String) {
        // Timeouts are in milliseconds: 8 s to connect and 15 s to read.
        connection.connectTimeout = 8_000
        connection.readTimeout = 15_000
        connection.useCaches = false
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("X-Requested-With", "XMLHttpRequest")
        connection.setRequestProperty("X-dGost-Client", BuildConfig.VERSION_NAME)
        connection.setRequestProperty("Cache-Control", "no-cache")
        connection.setRequestProperty("Origin", PortalNavigation.baseUrl)
        connection.setRequestProperty("Referer", PortalNavigation.urlFor(path))
        // The Cookie header is set only when the store holds non-blank cookies for the base URL.
        currentCookies()?.let { connection.setRequestProperty("Cookie", it) }
    }

    private fun currentCookies(): String? = CookieManager.getInstance()
        .getCookie(PortalNavigation.baseUrl)?.takeIf { it.isNotBlank() }

    /**
     * Example: "a=1; XSRF-TOKEN=abc%3D" gives "abc=". Only the first '=' splits the pair, and the
     * value is then URL-decoded.
     */
    private fun csrfToken(): String? = currentCookies()
        ?.split(';')
        ?.map { it.trim() }
        ?.firstOrNull { it.startsWith("XSRF-TOKEN=") }
        ?.substringAfter('=')
        ?.let { URLDecoder.decode(it, StandardCharsets.UTF_8.name()) }

    private fun captureCookies(connection: HttpURLConnection, path: String) {
        // Header names are matched without regard to case. Each cookie is stored against the
        // request's own URL, and flush persists the store.
        connection.headerFields
            .filterKeys { it.equals("Set-Cookie", ignoreCase = true) }
            .values
            .flatten()
            .forEach { CookieManager.getInstance().setCookie(PortalNavigation.urlFor(path), it) }
        CookieManager.getInstance().flush()
    }

    /**
     * Any failure, such as a missing error stream or a body that is not JSON, yields null. The
     * first tenant_id error wins over "message", and blank text is treated as absent.
     */
    private fun parseError(connection: HttpURLConnection): String? = runCatching {
        val body = connection.errorStream?.bufferedReader()?.use(BufferedReader::readText).orEmpty()
        val root = JSONObject(body)
        root.optJSONObject("errors")?.optJSONArray("tenant_id")?.optString(0)
            ?.takeIf(String::isNotBlank)
            ?: root.optString("message").takeIf(String::isNotBlank)
    }.getOrNull()

    companion object {
        internal fun parseSnapshot(root: JSONObject): CompanyWorkspaceSnapshot {
            // Accepts the payload either wrapped in "data" or bare. "workspace" and its "id" are
            // required, and the get calls throw if they are missing.
            val data = root.optJSONObject("data") ?: root
            val workspace = data.getJSONObject("workspace")
            val currentId = workspace.getString("id")
            val switcher: JSONArray? = data.optJSONArray("workspaces")
            // Items that are not objects, or that lack an id or name, are skipped. If the current
            // id is not in the list, an entry built from workspace.name is put first.
            val workspaces = buildList {
                for (index in 0 until (switcher?.length() ?: 0)) {
                    val item = switcher?.optJSONObject(index) ?: continue
                    val id = item.optString("id").trim()
                    val name = item.optString("name").trim()
                    if (id.isNotEmpty() && name.isNotEmpty()) {
                        add(
                            CompanyWorkspace(
                                id = id,
                                name = name,
                                selected = id == currentId || item.optBoolean("selected"),
                            ),
                        )
                    }
                }
            }.let { result ->
                if (result.any { it.id == currentId }) result else listOf(
                    CompanyWorkspace(currentId, workspace.getString("name"), true),
                ) + result
            }

            val moduleArray = workspace.optJSONArray("modules")
            // Module names are trimmed, blank ones are dropped, and the set merges duplicates.
            val modules = buildSet {
                for (index in 0 until (moduleArray?.length() ?: 0)) {
                    moduleArray?.optString(index)?.trim()
                        ?.takeIf(String::isNotEmpty)
                        ?.let(::add)
                }
            }
            val current = workspaces.firstOrNull { it.id == currentId }
                ?: CompanyWorkspace(currentId, workspace.getString("name"), true)
            // Selection is recomputed so that only the current id is marked, whatever each item's
            // own "selected" flag said. For example, with [A selected, B] and current id B, A
            // becomes unselected and B selected.
            return CompanyWorkspaceSnapshot(
                current = current.copy(selected = true),
                workspaces = workspaces.map { it.copy(selected = it.id == currentId) },
                enabledModules = modules,
            )
        }
    }
}

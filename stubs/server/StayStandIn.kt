// Stand-in for the Stay portal (https://portal.example) and the app's release hosts (https://primary.example/android/,
// https://mirror.example/app/), none of which can be had here: one JDK HttpsServer on 127.0.0.1:443 (the hosts file
// stubs/hosts maps the three names there; its key comes from the javax.net.ssl.trustStore file). StayStandIn is the
// entry the tests and the README's start command use. Sign-in is a plain stand-in: /login hands out the session and
// XSRF-TOKEN cookies, and calls without that session get 401.
package com.valmevia.dgost.android.stubs

import android.webkit.CookieManager
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets.UTF_8
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Security
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import org.json.JSONObject

object StayStandIn {
    // Robolectric loads this object once per sandbox, but the server and the provider exist once per JVM:
    // the reset hook is kept where every class loader sees it.
    private const val RESET_HOOK = "com.valmevia.dgost.android.stubs.StayStandIn.reset"
    // Portal paths answered with 404 until the next reset, as a Stay version without them would answer.
    internal const val MISSING_PATHS = "com.valmevia.dgost.android.stubs.StayStandIn.missing"

    /** Registers the AndroidKeyStore stand-in and starts the server, once per JVM. */
    fun start() {
        synchronized(System.getProperties()) { startOnce() }
    }

    private fun startOnce() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.insertProviderAt(AndroidKeyStoreProvider(), Security.getProviders().size + 1)
        }
        if (System.getProperties()[RESET_HOOK] == null) {
            val server = StayServer()
            var failure: Throwable? = null
            // Started from a daemon thread, whose daemon flag the server's dispatcher thread inherits, so the
            // JVM can still end when the tests or the start command are done.
            thread(isDaemon = true, name = "stay-stand-in-start") { failure = runCatching { server.start() }.exceptionOrNull() }.join()
            failure?.let { throw IllegalStateException("The Stay stand-in could not start on 127.0.0.1:443.", it) }
            System.getProperties()[RESET_HOOK] = Runnable { server.reset() }
        }
    }

    /** Reloads the seed data; registered devices and sessions stay. */
    fun reset() {
        start()
        System.clearProperty(MISSING_PATHS)
        (System.getProperties()[RESET_HOOK] as Runnable).run()
    }

    /** Makes these portal paths (without query) answer 404 until the next reset, as an older Stay would. */
    fun withoutPaths(vararg paths: String) {
        System.setProperty(MISSING_PATHS, paths.joinToString(","))
    }

    /** Does what the WebView does after /login: keeps the session and XSRF-TOKEN cookies for portal.example. */
    fun signIn() {
        start()
        val connection = URL("https://portal.example/login").openConnection() as HttpURLConnection
        try {
            connection.instanceFollowRedirects = false
            check(connection.responseCode == 302) { "The Stay stand-in refused the sign-in." }
            val cookies = CookieManager.getInstance()
            connection.headerFields.filterKeys { it.equals("Set-Cookie", ignoreCase = true) }.values.flatten()
                .forEach { cookies.setCookie("https://portal.example", it) }
            cookies.flush()
        } finally {
            connection.disconnect()
        }
    }
}

internal class StayServer {
    private val state = StayState()
    private val channel = SecureChannelServer()
    private val sessions = ConcurrentHashMap<String, String>()
    private val random = SecureRandom()

    // The released "package" is bytes made at start; latest.json carries their real SHA-256.
    private val release = ByteArray(state.release().getInt("size")).also(random::nextBytes)
    private val releaseSha256 = MessageDigest.getInstance("SHA-256").digest(release).joinToString("") { "%02x".format(it) }

    fun reset() = synchronized(state) { state.reset() }

    fun start() {
        val password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray()
        val file = checkNotNull(System.getProperty("javax.net.ssl.trustStore")) { "javax.net.ssl.trustStore names no key file." }
        val keyStore = KeyStore.getInstance("PKCS12").apply { FileInputStream(file).use { load(it, password) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.executor = Executors.newCachedThreadPool { Thread(it, "stay-stand-in").apply { isDaemon = true } }
        server.createContext("/") { handle(it) }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val body = exchange.requestBody.readBytes()
            when (exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()) {
                "primary.example" -> releaseHost(exchange.requestURI.path, "/android/")
                "mirror.example" -> releaseHost(exchange.requestURI.path, "/app/")
                else -> synchronized(state) { portal(exchange, body) }
            }
        } catch (error: Exception) {
            error.printStackTrace()
            message(500, "The Stay stand-in failed: $error")
        }
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        if (reply.body.isNotEmpty()) exchange.responseHeaders.set("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
        exchange.close()
    }

    private fun releaseHost(path: String, prefix: String): Reply {
        val info = state.release()
        val fileName = info.getString("file_name")
        return when (path) {
            "${prefix}latest.json" -> ok(
                JSONObject().put("version_name", info.getString("version_name")).put("version_code", info.getInt("version_code"))
                    .put("download_url", "https://${if (prefix == "/app/") "mirror" else "primary"}.example$prefix$fileName")
                    .put("release_page_url", "https://primary.example/android/").put("sha256", releaseSha256),
            )
            "$prefix$fileName" -> Reply(200, release, "application/vnd.android.package-archive")
            else -> message(404, "Not found.")
        }
    }

    private fun portal(exchange: HttpExchange, body: ByteArray): Reply {
        val method = exchange.requestMethod.uppercase()
        val uri = exchange.requestURI
        val path = uri.rawPath
        val target = path + (uri.rawQuery?.let { "?$it" } ?: "")
        val headers = exchange.requestHeaders
        if (path == "/login") return login()
        if (path in System.getProperty(StayStandIn.MISSING_PATHS).orEmpty().split(',')) return message(404, "Not found.")
        val cookies = headers.getFirst("Cookie").orEmpty().split(';').map { it.trim() }
            .associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val xsrf = cookies["stay_session"]?.let(sessions::get)
        val api = path.startsWith("/api/")
        if (xsrf == null) return if (api) message(401, "Unauthenticated.") else Reply(302, headers = listOf("Location" to "https://portal.example/login"))
        if (method == "POST" && headers.getFirst("X-XSRF-TOKEN") != xsrf) return message(419, "CSRF token mismatch.")
        if (path == "/api/v1/mobile/devices/register" && method == "POST") return channel.register(parseObject(body))
        if (path.startsWith("/api/v1/mobile/")) {
            val envelope = try {
                channel.open(method, target, headers, body)
            } catch (rejected: SecureChannelServer.Rejected) {
                return rejected.reply
            }
            val reply = state.mobile(method, path, form(uri.rawQuery), envelope.plaintext, envelope.innerType, envelope.meta)
            return channel.seal(envelope, reply)
        }
        if (api) return message(404, "Not found.")
        return web(method, path, target, headers.getFirst("X-Inertia") == "true", body)
    }

    // The plain web routes the app falls back to, and the pages the WebView would load.
    private fun web(method: String, path: String, target: String, inertia: Boolean, body: ByteArray): Reply {
        fun redirectOnSuccess(reply: Reply, location: String) =
            if (reply.status in 200..299) Reply(303, headers = listOf("Location" to "https://portal.example$location")) else reply
        return when {
            method == "POST" && path == "/workspace/switch" -> redirectOnSuccess(state.switchCompany(form(String(body, UTF_8))["tenant_id"]), "/")
            method == "POST" && path == "/guests/check-in" -> redirectOnSuccess(state.checkIn(parseObject(body)), "/guests")
            method == "POST" && path == "/wallet/withdrawals" -> redirectOnSuccess(state.withdraw(parseObject(body)), "/wallet")
            method == "GET" && path == "/guests/check-in" -> page("guests/check-in", state.checkInSetup(), target, inertia)
            method == "GET" && path == "/wallet" -> page("wallet/index", state.wallet(), target, inertia)
            method == "GET" -> page("dashboard", JSONObject(), target, inertia)
            else -> message(405, "Method not allowed.")
        }
    }

    private fun page(component: String, props: JSONObject, url: String, inertia: Boolean): Reply {
        val page = JSONObject().put("component", component).put("props", props.put("auth", state.auth())).put("url", url).put("version", "stand-in")
        if (inertia) return Reply(200, page.toString().toByteArray(UTF_8), "application/json", listOf("X-Inertia" to "true", "Vary" to "X-Inertia"))
        val attribute = page.toString().replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#039;").replace("<", "&lt;").replace(">", "&gt;")
        val html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Stay</title></head><body><div id=\"app\" data-page=\"$attribute\"></div></body></html>"
        return Reply(200, html.toByteArray(UTF_8), "text/html; charset=UTF-8")
    }

    private fun login(): Reply {
        val session = ByteArray(20).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        val xsrf = Base64.getEncoder().encodeToString(ByteArray(31).also(random::nextBytes))
        sessions[session] = xsrf
        return Reply(
            302,
            headers = listOf(
                "Location" to "https://portal.example/",
                "Set-Cookie" to "stay_session=$session; Path=/; Secure; HttpOnly; SameSite=Lax",
                "Set-Cookie" to "XSRF-TOKEN=${URLEncoder.encode(xsrf, UTF_8)}; Path=/; Secure; SameSite=Lax",
            ),
        )
    }

    private fun form(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore('='), UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), UTF_8) }
}

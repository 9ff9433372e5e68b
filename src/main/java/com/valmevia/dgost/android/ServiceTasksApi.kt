/*
 * Loads the staff task board and sends task, comment, room-readiness and breakfast commands to the
 * Stay backend, running each call on the IO dispatcher. Every call goes through request. It
 * prepares a SecureMobileChannel envelope, attaches the WebView CookieManager's cookies and XSRF
 * token, and maps the HTTP status into the private Response type. load, command and
 * breakfastResult then turn that Response into their own result types. Set-Cookie headers are
 * written back into the same CookieManager, so this client and the WebView share cookies. parse
 * and parseBreakfast build the snapshot and pass models from JSON and fill defaults for missing
 * optional fields.
 */
package com.valmevia.dgost.android

import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ServiceTasksApi {
    /**
     * The property id is URL-encoded into a query string, so "a b" becomes "?property=a+b"; a null
     * id adds nothing. Any exception thrown while parsing becomes Failed with a fixed message, and
     * 404 maps to ApiNotAvailable rather than Failed.
     */
    suspend fun load(propertyId: String? = null): ServiceTasksResult = withContext(Dispatchers.IO) {
        val suffix = propertyId?.let { "?property=${URLEncoder.encode(it, StandardCharsets.UTF_8.name())}" }.orEmpty()
        when (val response = request("/api/v1/mobile/service-tasks$suffix")) {
            is Response.Ok -> runCatching { ServiceTasksResult.Ready(parse(response.body)) }
                .getOrElse { ServiceTasksResult.Failed("Stay returned an unreadable staff task board.") }
            Response.SignInRequired -> ServiceTasksResult.SignInRequired
            Response.AccessDenied -> ServiceTasksResult.AccessDenied
            Response.NotFound -> ServiceTasksResult.ApiNotAvailable
            is Response.Failed -> ServiceTasksResult.Failed(response.message)
        }
    }

    /**
     * The response body is ignored, and the success text replaces underscores with spaces, so
     * target "in_progress" yields "Task is now in progress.".
     */
    suspend fun transition(taskId: String, target: String): MobileCommandResult = withContext(Dispatchers.IO) {
        command("/api/v1/mobile/service-tasks/$taskId/transition", JSONObject().put("target", target), "Task is now ${target.replace('_', ' ')}.")
    }

    /**
     * The body is trimmed before sending; a body that is empty after trimming is still posted as
     * an empty string.
     */
    suspend fun comment(taskId: String, body: String): MobileCommandResult = withContext(Dispatchers.IO) {
        command("/api/v1/mobile/service-tasks/$taskId/comments", JSONObject().put("body", body.trim()), "Comment added.")
    }

    /**
     * Works like transition: a POST with the target, and a success message built with underscores
     * turned into spaces.
     */
    suspend fun readiness(roomId: String, target: String): MobileCommandResult = withContext(Dispatchers.IO) {
        command("/api/v1/mobile/rooms/$roomId/readiness", JSONObject().put("target", target), "Room is now ${target.replace('_', ' ')}.")
    }

    internal suspend fun lookupBreakfast(code: String): BreakfastResult = withContext(Dispatchers.IO) {
        breakfastResult(request("/api/v1/mobile/breakfast/lookup", "POST", JSONObject().put("code", code)))
    }

    /**
     * The request key is passed through unchanged as request_key, and the returned pass is parsed
     * exactly as for a lookup.
     */
    internal suspend fun recordBreakfast(code: String, serviceDate: String, quantity: Int, requestKey: String): BreakfastResult = withContext(Dispatchers.IO) {
        breakfastResult(request(
            "/api/v1/mobile/breakfast/attendance",
            "POST",
            JSONObject()
                .put("code", code)
                .put("service_date", serviceDate)
                .put("quantity", quantity)
                .put("request_key", requestKey),
        ))
    }

    /**
     * Runs on the caller's thread, which is why each public command wraps it in withContext. An Ok
     * body is never read. Unlike load, 404 becomes Failed with a generic message.
     */
    private fun command(path: String, payload: JSONObject, success: String) = when (val response = request(path, "POST", payload)) {
        is Response.Ok -> MobileCommandResult.Success(success, "ok")
        Response.SignInRequired -> MobileCommandResult.SignInRequired
        Response.AccessDenied -> MobileCommandResult.AccessDenied
        Response.NotFound -> MobileCommandResult.Failed("This Stay operation is not available.")
        is Response.Failed -> MobileCommandResult.Failed(response.message)
    }

    /**
     * Any exception from parseBreakfast, such as one for a missing required field, becomes Failed.
     * 404 is reported as Failed because BreakfastResult has no separate unavailable state here.
     */
    private fun breakfastResult(response: Response): BreakfastResult = when (response) {
        is Response.Ok -> runCatching { BreakfastResult.Ready(parseBreakfast(response.body)) }
            .getOrElse { BreakfastResult.Failed("Stay returned an unreadable breakfast pass.") }
        Response.SignInRequired -> BreakfastResult.SignInRequired
        Response.AccessDenied -> BreakfastResult.AccessDenied
        Response.NotFound -> BreakfastResult.Failed("Breakfast scanning is not available on this Stay version.")
        is Response.Failed -> BreakfastResult.Failed(response.message)
    }

    /**
     * Builds the request in a fixed order: secure envelope, connection, headers, then
     * secure.applyTo, then the status read. secure must be closed on every exit after prepare
     * succeeds, which happens on the open-failure path and in finally.
     */
    private fun request(path: String, method: String = "GET", payload: JSONObject? = null): Response {
        val secure = try {
            // A missing payload is signed as an empty byte array. The channel is prepared before
            // any connection is opened, so a sign-in requirement returns without touching the
            // network.
            SecureMobileChannel.prepare(path, method, payload?.toString()?.toByteArray(StandardCharsets.UTF_8) ?: ByteArray(0))
        } catch (_: SecureChannelSignInRequired) {
            return Response.SignInRequired
        } catch (error: SecureChannelException) {
            return Response.Failed(error.message ?: "The encrypted Stay connection is unavailable.")
        }
        val connection = runCatching { URL(PortalNavigation.urlFor(path)).openConnection() as HttpURLConnection }.getOrNull()
            ?: return Response.Failed("Could not open the Stay connection.").also { secure.close() }
        return try {
            connection.requestMethod = method
            // Timeouts are in milliseconds: 8 seconds to connect and 15 seconds to read.
            connection.connectTimeout = 8_000
            connection.readTimeout = 15_000
            // Redirects are followed only for GET. A POST answered with a redirect falls into the
            // else branch and reports, for example, "Stay returned 302." unless parseError finds a
            // message.
            connection.instanceFollowRedirects = method == "GET"
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("X-Requested-With", "XMLHttpRequest")
            connection.setRequestProperty("X-dGost-Client", BuildConfig.VERSION_NAME)
            connection.setRequestProperty("Cache-Control", "no-cache")
            connection.setRequestProperty("Origin", PortalNavigation.baseUrl)
            // The Referer drops any query, so ".../service-tasks?property=x" is sent as the bare
            // path URL.
            connection.setRequestProperty("Referer", PortalNavigation.urlFor(path.substringBefore('?')))
            cookies()?.let { connection.setRequestProperty("Cookie", it) }
            // The XSRF token is sent only when there is a payload, which here means POST commands;
            // a GET load carries only cookies.
            if (payload != null) csrf()?.let { connection.setRequestProperty("X-XSRF-TOKEN", it) }
            // This must run after the headers above and before responseCode sends the request,
            // because HttpURLConnection rejects header changes once connected.
            secure.applyTo(connection)
            val code = connection.responseCode
            // Cookies are stored before the status is examined, so Set-Cookie headers on 401, 419
            // or error responses are kept too.
            captureCookies(connection, path)
            when (code) {
                in 200..299 -> {
                    val body = secure.readText(connection)
                    // A successful response that isn't JSON is treated as a sign-in prompt.
                    if (secure.responseIsJson(connection)) Response.Ok(JSONObject(body)) else Response.SignInRequired
                }
                // 419 is handled like 401, so both lead the caller to a sign-in state.
                401, 419 -> Response.SignInRequired
                403 -> Response.AccessDenied
                404 -> Response.NotFound
                // For 422, the first field error or the top-level message is shown; an unparseable
                // body falls back to a generic validation prompt.
                422 -> Response.Failed(parseError(secure.readText(connection)) ?: "Check the values and try again.")
                else -> Response.Failed(parseError(secure.readText(connection)) ?: "Stay returned $code.")
            }
        } catch (error: SecureChannelException) {
            Response.Failed(error.message ?: "Stay's encrypted response could not be verified.")
        } catch (_: Exception) {
            Response.Failed("Stay could not be reached. Check the connection and try again.")
        } finally {
            secure.close()
            connection.disconnect()
        }
    }

    /**
     * A blank cookie string is treated as no cookies, so no Cookie header is set.
     */
    private fun cookies(): String? = CookieManager.getInstance().getCookie(PortalNavigation.baseUrl)?.takeIf(String::isNotBlank)

    /**
     * Takes the XSRF-TOKEN cookie's value after its first '=' and URL-decodes it. For example,
     * "a=1; XSRF-TOKEN=ab%3D" yields "ab=". If the cookie is absent, the result is null and no
     * header is sent.
     */
    private fun csrf(): String? = cookies()?.split(';')?.firstNotNullOfOrNull {
        it.trim().takeIf { value -> value.startsWith("XSRF-TOKEN=") }?.substringAfter('=')
    }?.let { URLDecoder.decode(it, StandardCharsets.UTF_8.name()) }

    private fun captureCookies(connection: HttpURLConnection, path: String) {
        // The header name is matched ignoring case. Each cookie is stored for the request URL
        // without its query, and flush then writes the store to persistent storage.
        connection.headerFields
            .filterKeys { it.equals("Set-Cookie", ignoreCase = true) }
            .values
            .flatten()
            .forEach { CookieManager.getInstance().setCookie(PortalNavigation.urlFor(path.substringBefore('?')), it) }
        CookieManager.getInstance().flush()
    }

    /**
     * Returns the first non-blank entry found under "errors", taking the first string of an array
     * or a plain string, and otherwise "message". For example, {"errors":{"code":["Invalid."]}}
     * gives "Invalid.". A non-JSON body yields null through runCatching.
     */
    private fun parseError(body: String): String? = runCatching {
        val root = JSONObject(body)
        root.optJSONObject("errors")?.keys()?.asSequence()
            ?.firstNotNullOfOrNull { key ->
                root.optJSONObject("errors")?.opt(key)?.let { value ->
                    when (value) {
                        is JSONArray -> value.strings().firstOrNull()
                        is String -> value.takeIf(String::isNotBlank)
                        else -> null
                    }
                }
            }
            ?: root.text("message")
    }.getOrNull()

    internal fun parse(source: JSONObject): ServiceTasksSnapshot {
        // Accepts either a payload wrapped in "data" or a bare object; any missing array gives an
        // empty list.
        val root = source.optJSONObject("data") ?: source
        val propertiesArray = root.optJSONArray("properties")
        val properties = buildList {
            for (i in 0 until (propertiesArray?.length() ?: 0)) {
                // Non-object entries are skipped. However, an object missing "id" or "name" throws
                // from requiredText, and load then reports the whole board as unreadable.
                val item = propertiesArray?.optJSONObject(i) ?: continue
                add(ServiceProperty(item.requiredText("id"), item.requiredText("name")))
            }
        }
        val selected = root.text("selected_property_id")
        val tasksArray = root.optJSONArray("tasks")
        val tasks = buildList {
            for (i in 0 until (tasksArray?.length() ?: 0)) {
                val item = tasksArray?.optJSONObject(i) ?: continue
                val unit = item.optJSONObject("unit")
                val comments = item.optJSONArray("comments")
                add(ServiceTaskItem(
                    item.requiredText("id"),
                    item.text("area") ?: "other",
                    item.text("title") ?: "Task",
                    item.text("instructions"),
                    item.text("status") ?: "open",
                    unit?.let { listOfNotNull(it.text("code"), it.text("name")).joinToString(" · ").takeIf(String::isNotBlank) },
                    item.text("assignee"),
                    item.text("due_at"),
                    item.optBoolean("is_overdue", false),
                    item.text("source") == "guest_order",
                    item.optionalInt("norm_minutes"),
                    item.text("norm_amount"),
                    item.text("norm_currency"),
                    item.optJSONArray("allowed_transitions").strings(),
                    buildList {
                        for (commentIndex in 0 until (comments?.length() ?: 0)) {
                            // Non-object comments are skipped, but a comment without an id throws
                            // and fails the whole board.
                            val comment = comments?.optJSONObject(commentIndex) ?: continue
                            add(ServiceComment(
                                comment.requiredText("id"),
                                comment.text("author") ?: "Staff",
                                comment.text("body").orEmpty(),
                                comment.text("created_at"),
                            ))
                        }
                    },
                ))
            }
        }
        val roomsArray = root.optJSONArray("rooms")
        val rooms = buildList {
            for (i in 0 until (roomsArray?.length() ?: 0)) {
                val item = roomsArray?.optJSONObject(i) ?: continue
                add(ServiceRoom(
                    item.requiredText("unit_id"),
                    item.text("unit_code") ?: "Room",
                    item.text("unit_name").orEmpty(),
                    item.text("readiness") ?: "clean",
                    item.optBoolean("occupied_tonight", false),
                    item.text("arrival_today") != null,
                    item.text("departure_today") != null,
                ))
            }
        }

        val workReportArray = root.optJSONArray("work_report")
        val workReport = buildList {
            for (i in 0 until (workReportArray?.length() ?: 0)) {
                val item = workReportArray?.optJSONObject(i) ?: continue
                // work_report and my_client_report entries are parsed identically by
                // parseWorkSummary, and non-object entries are skipped.
                add(item.parseWorkSummary())
            }
        }

        val clientReportArray = root.optJSONArray("my_client_report")
        val clientReport = buildList {
            for (i in 0 until (clientReportArray?.length() ?: 0)) {
                val item = clientReportArray?.optJSONObject(i) ?: continue
                add(item.parseWorkSummary())
            }
        }

        return ServiceTasksSnapshot(
            properties = properties,
            selectedPropertyId = selected,
            tasks = tasks,
            rooms = rooms,
            canManage = root.optBoolean("can_manage", false),
            canScanBreakfast = root.optBoolean("can_scan_breakfast", false),
            workReport = workReport,
            myClientReport = clientReport,
            reportFrom = root.optJSONObject("report_period")?.text("from"),
            reportTo = root.optJSONObject("report_period")?.text("to"),
        )
    }

    /**
     * service_date, valid_from and valid_until are required and throw when missing. Every quantity
     * defaults to 0 and eligible defaults to false, so a sparse pass reads as ineligible with
     * nothing remaining.
     */
    internal fun parseBreakfast(source: JSONObject): BreakfastPass {
        val root = source.optJSONObject("data") ?: source
        return BreakfastPass(
            propertyName = root.text("property_name") ?: "Property",
            reference = root.text("reference") ?: "Reservation",
            serviceDate = root.requiredText("service_date"),
            validFrom = root.requiredText("valid_from"),
            validUntil = root.requiredText("valid_until"),
            includedQuantity = root.optInt("included_quantity", 0),
            orderedQuantity = root.optInt("ordered_quantity", 0),
            expectedQuantity = root.optInt("expected_quantity", 0),
            attendedQuantity = root.optInt("attended_quantity", 0),
            remainingQuantity = root.optInt("remaining_quantity", 0),
            eligible = root.optBoolean("eligible", false),
        )
    }

    /**
     * Missing fields get display defaults, for example normAmount "0.00" and currency "EUR";
     * counts and minutes default to 0.
     */
    private fun JSONObject.parseWorkSummary(): ServiceWorkSummary = ServiceWorkSummary(
        client = text("client") ?: "Client",
        property = text("property") ?: "Property",
        worker = text("worker") ?: "Staff",
        area = text("area") ?: "other",
        taskCount = optInt("task_count", 0),
        normMinutes = optInt("norm_minutes", 0),
        normAmount = text("norm_amount") ?: "0.00",
        currency = text("currency") ?: "EUR",
    )

    /**
     * Outcome of one HTTP exchange, which each caller maps case by case onto its own result type.
     */
    private sealed interface Response {
        data class Ok(val body: JSONObject) : Response
        data object SignInRequired : Response
        data object AccessDenied : Response
        data object NotFound : Response
        data class Failed(val message: String) : Response
    }
}

/**
 * A null array gives an empty list; entries that are not objects are skipped before build runs.
 */
private fun <T> JSONArray?.objects(build: (JSONObject) -> T): List<T> = buildList {
    if (this@objects == null) return@buildList
    repeat(length()) { index -> optJSONObject(index)?.let { add(build(it)) } }
}

internal fun JSONArray?.strings(): List<String> = buildList {
    if (this@strings == null) return@buildList
    // A null array gives an empty list, and blank entries are left out.
    repeat(length()) { index -> optString(index).takeIf(String::isNotBlank)?.let(::add) }
}

/**
 * has is checked before isNull so that a missing key and an explicit null both give null. A
 * present non-numeric value comes back from optInt as 0.
 */
private fun JSONObject.optionalInt(name: String): Int? = if (has(name) && !isNull(name)) optInt(name) else null

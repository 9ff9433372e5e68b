/*
 * Fetches record details and posts guest-submission and report commands to the portal, mapping
 * every HTTP outcome to a small result type instead of throwing. The public suspend methods switch
 * to the IO dispatcher, build an API path, and go through request. That method wraps the payload
 * with SecureMobileChannel, sends it with the cookies held by the WebView CookieManager, stores
 * any returned cookies back, and maps the status to the private JsonResponse. loadDetail and
 * command then turn JsonResponse into their caller-facing results, and parseDetail turns the JSON
 * record into a typed detail with defaults for absent fields.
 */
package com.valmevia.dgost.android

import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import kotlin.text.startsWith
import kotlin.text.takeLast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Masks all but the last four characters; values of four characters or fewer are fully masked.
internal fun maskDocument(value: String?): String? =
    value?.let { if (it.length > 4) "••••" + it.takeLast(4) else "••••" }

/**
 * Works like text but throws IllegalArgumentException when the value is missing, blank or "null".
 * loadDetail's runCatching turns that exception into an unreadable-record failure.
 */
internal fun JSONObject.requiredText(name: String): String =
    text(name) ?: throw IllegalArgumentException("Stay returned no $name.")

// Trimmed string value, or null when missing, blank or the literal "null".
internal fun JSONObject.text(name: String): String? {
    // optString gives an empty string for a missing key, so missing and blank values both end up
    // as null.
    val value = optString(name).trim()
    return if (value.isEmpty() || value == "null") null else value
}

// Accepts only relative paths or URLs the portal trusts.
internal fun JSONObject.safePath(name: String): String? =
    text(name)?.takeIf { it.startsWith('/') || PortalNavigation.isTrusted(it) }

private fun <T> JSONArray?.mapObjects(transform: (JSONObject) -> T): List<T> = buildList {
    if (this@mapObjects != null) {
        for (index in 0 until this@mapObjects.length()) {
            val item = this@mapObjects.optJSONObject(index)
            if (item != null) {
                add(transform(item))
            }
        }
    }
}

internal class MobileOperationsApi {

    /**
     * Unsupported destinations, Service among them, return Failed before any network call.
     * Otherwise the record is parsed, and any parse exception, such as a missing required field,
     * becomes a Failed message that names the destination's label.
     */
    suspend fun loadDetail(
        destination: WorkspaceDestination,
        id: String,
    ): MobileDetailResult = withContext(Dispatchers.IO) {
        val path = when (destination) {
            WorkspaceDestination.Reservations -> "/api/v1/mobile/reservations/$id"
            WorkspaceDestination.Service -> return@withContext MobileDetailResult.Failed(
                "Service tasks open in their dedicated native board.",
            )
            WorkspaceDestination.CheckIn -> "/api/v1/mobile/guest-submissions/$id"
            WorkspaceDestination.Invoices -> "/api/v1/mobile/invoices/$id"
            else -> return@withContext MobileDetailResult.Failed(
                "Stay has not released a native detail endpoint for this module yet.",
            )
        }
        when (val response = request(path)) {
            is JsonResponse.Ok -> {
                // Accepts both a body that wraps the record in a "data" object and a bare record.
                val data = response.body.optJSONObject("data") ?: response.body
                runCatching { MobileDetailResult.Ready(parseDetail(destination, data)) }
                    .getOrElse { MobileDetailResult.Failed("Stay returned an unreadable ${destination.label} record.") }
            }
            JsonResponse.SignInRequired -> MobileDetailResult.SignInRequired
            JsonResponse.AccessDenied -> MobileDetailResult.AccessDenied
            is JsonResponse.Failed -> MobileDetailResult.Failed(response.message)
        }
    }

    /**
     * Posts to the accept or reject sub-path. The success message depends on guests_created: 1
     * gives the singular form, 3 gives "3 guests", and 0 falls back to the plain accepted text.
     */
    suspend fun reviewSubmission(
        id: String,
        accept: Boolean,
        note: String,
    ): MobileCommandResult = withContext(Dispatchers.IO) {
        val action = if (accept) "accept" else "reject"
        // A whitespace-only note becomes null and is then replaced by JSONObject.NULL. Without
        // that, put with a null value would drop the key rather than send an explicit null.
        val payload = JSONObject().put("note", note.trim().ifBlank { null } ?: JSONObject.NULL)
        command("/api/v1/mobile/guest-submissions/$id/$action", payload) { data ->
            val status = data.text("status") ?: if (accept) "accepted" else "rejected"
            val created = data.optInt("guests_created", 0)
            val message = when {
                accept && created > 0 -> "$created guest${if (created == 1) "" else "s"} added to dGost's guest book."
                accept -> "Guest submission accepted."
                else -> "Guest submission rejected."
            }
            MobileCommandResult.Success(message, status = status)
        }
    }

    /**
     * Sends the caller's idempotency key as the only payload field. Status defaults to "queued",
     * and underscores become spaces in the message, so "in_progress" reads "in progress".
     */
    suspend fun submitGuestReport(
        id: String,
        idempotencyKey: String,
    ): MobileCommandResult = withContext(Dispatchers.IO) {
        val payload = JSONObject().put("idempotency_key", idempotencyKey)
        command("/api/v1/mobile/guest-reports/$id/submit", payload) { data ->
            val status = data.text("status") ?: "queued"
            MobileCommandResult.Success(
                message = "AJPES report is ${status.replace('_', ' ')}. dGost will keep its authoritative status updated.",
                status = status,
            )
        }
    }

    /**
     * Supports only Reservations, CheckIn and Invoices; any other destination throws
     * IllegalStateException through error, mirroring the early failures in loadDetail.
     */
    internal fun parseDetail(
        destination: WorkspaceDestination,
        data: JSONObject,
    ): MobileRecordDetail = when (destination) {
        WorkspaceDestination.Reservations -> parseReservation(data)
        WorkspaceDestination.Service -> error("Service tasks use their dedicated native board")
        WorkspaceDestination.CheckIn -> parseGuestSubmission(data)
        WorkspaceDestination.Invoices -> parseInvoice(data)
        else -> error("Unsupported mobile detail: $destination")
    }

    /**
     * Missing "can" and "guest_services" objects are replaced by empty ones, so their flags
     * default to false and their texts to null. Only id, arrival_date and departure_date are
     * required.
     */
    private fun parseReservation(data: JSONObject): MobileRecordDetail.Reservation {
        val can = data.optJSONObject("can") ?: JSONObject()
        val guestServices = data.optJSONObject("guest_services") ?: JSONObject()
        val currency = data.text("currency")
        // total joins the amount with the currency when one is present, so "120.00" and "EUR" give
        // "120.00 EUR". Without a currency it is just the amount, and without an amount it is
        // null.
        val totalAmount = data.text("total_amount")
        return MobileRecordDetail.Reservation(
            id = data.requiredText("id"),
            reference = data.text("public_reference") ?: "Reservation",
            leadName = data.text("lead_name") ?: "Guest",
            email = data.text("lead_email"),
            phone = data.text("lead_phone"),
            arrivalDate = data.requiredText("arrival_date"),
            departureDate = data.requiredText("departure_date"),
            guestCount = data.optInt("guest_count", 0),
            unitCount = data.optInt("unit_count", 0),
            lifecycleState = data.text("lifecycle_state") ?: "unknown",
            stayState = data.text("stay_state"),
            paymentState = data.text("payment_state"),
            source = data.text("source"),
            total = totalAmount?.let { listOfNotNull(it, currency).joinToString(" ") },
            currency = currency,
            notes = data.text("notes"),
            guestServicesUrl = guestServices.safePath("url"),
            guestServicesConfigured = guestServices.optBoolean("configured", false),
            guestServicesRecipientEmail = guestServices.text("recipient_email"),
            guestServicesLastSentAt = guestServices.text("last_sent_at"),
            canAmend = can.optBoolean("amend", false),
            canConfirm = can.optBoolean("confirm", false),
            canCancel = can.optBoolean("cancel", false),
            webPath = data.safePath("web_path"),
        )
    }

    /**
     * Entries in "guests" that are not objects are skipped. Each display name joins the given and
     * family names and falls back to "Guest". Document numbers are masked before storage, so
     * "AB123456" becomes "••••3456". Only id is required.
     */
    private fun parseGuestSubmission(data: JSONObject): MobileRecordDetail.GuestSubmission {
        val guests = mutableListOf<SubmittedGuest>()
        data.optJSONArray("guests")?.let { array ->
            for (index in 0 until array.length()) {
                val guest = array.optJSONObject(index) ?: continue
                guests += SubmittedGuest(
                    displayName = listOfNotNull(guest.text("given_name"), guest.text("family_name"))
                        .joinToString(" ")
                        .ifBlank { "Guest" },
                    birthDate = guest.text("birth_date"),
                    citizenshipCode = guest.text("citizenship_code"),
                    documentType = guest.text("document_type"),
                    maskedDocumentNumber = maskDocument(guest.text("document_number")),
                    arrivalDate = guest.text("arrival_date"),
                    departureDate = guest.text("departure_date"),
                )
            }
        }
        return MobileRecordDetail.GuestSubmission(
            id = data.requiredText("id"),
            status = data.text("status") ?: "pending",
            guestCount = data.optInt("guest_count", 0),
            arrivalDate = data.text("arrival_date"),
            departureDate = data.text("departure_date"),
            email = data.text("contact_email"),
            phone = data.text("contact_phone"),
            submittedAt = data.text("submitted_at"),
            guests = guests,
            webPath = data.safePath("web_path"),
        )
    }

    /**
     * Entries in "lines" and "payments" that are not objects are skipped. Only id is required, and
     * the invoice currency falls back to "EUR".
     */
    private fun parseInvoice(data: JSONObject): MobileRecordDetail.Invoice {
        val lines = mutableListOf<InvoiceLine>()
        data.optJSONArray("lines")?.let { array ->
            for (index in 0 until array.length()) {
                val line = array.optJSONObject(index) ?: continue
                lines += InvoiceLine(
                    description = line.text("description") ?: "Line",
                    quantity = line.text("quantity"),
                    unitPrice = line.text("unit_price"),
                    vatRate = line.text("vat_rate"),
                    grossAmount = line.text("gross_amount"),
                )
            }
        }
        val payments = mutableListOf<InvoicePayment>()
        data.optJSONArray("payments")?.let { array ->
            for (index in 0 until array.length()) {
                val payment = array.optJSONObject(index) ?: continue
                // A payment's currency falls back to the invoice's currency and then to "EUR".
                // movesFunds is three-valued: null when the key is absent or JSON null, otherwise
                // the boolean.
                payments += InvoicePayment(
                    date = payment.text("date"),
                    amount = payment.text("amount"),
                    currency = payment.text("currency") ?: data.text("currency") ?: "EUR",
                    method = payment.text("method"),
                    movesFunds = payment.takeIf { it.has("moves_funds") && !it.isNull("moves_funds") }
                        ?.optBoolean("moves_funds"),
                )
            }
        }
        return MobileRecordDetail.Invoice(
            id = data.requiredText("id"),
            number = data.text("number") ?: "Draft invoice",
            documentType = data.text("document_type") ?: "invoice",
            status = data.text("status") ?: "draft",
            issueDate = data.text("issue_date"),
            dueDate = data.text("due_date"),
            currency = data.text("currency") ?: "EUR",
            netTotal = data.text("net_total"),
            vatTotal = data.text("vat_total"),
            grossTotal = data.text("gross_total"),
            paid = data.text("paid"),
            advances = data.text("advances"),
            balanceDue = data.text("balance_due"),
            fiscalState = data.text("fiscal_state"),
            lines = lines,
            payments = payments,
            documentPath = data.safePath("document_path"),
            webPath = data.safePath("web_path"),
        )
    }

    /**
     * Always POSTs. It unwraps the "data" envelope the same way loadDetail does and passes it to
     * success; every non-Ok outcome maps one-to-one.
     */
    private fun command(
        path: String,
        payload: JSONObject?,
        success: (JSONObject) -> MobileCommandResult.Success,
    ): MobileCommandResult = when (val response = request(path, "POST", payload)) {
        is JsonResponse.Ok -> success(response.body.optJSONObject("data") ?: response.body)
        JsonResponse.SignInRequired -> MobileCommandResult.SignInRequired
        JsonResponse.AccessDenied -> MobileCommandResult.AccessDenied
        is JsonResponse.Failed -> MobileCommandResult.Failed(response.message)
    }

    /**
     * Steps in order: encrypt the payload (an empty byte array when there is none), open the
     * connection, set headers, let the secure channel apply itself, read the status, store
     * cookies, and finally read the body. Once prepare succeeds, secure is closed on every path.
     */
    private fun request(
        path: String,
        method: String = "GET",
        payload: JSONObject? = null,
    ): JsonResponse {
        // A sign-in failure from prepare is reported as SignInRequired. Any other channel failure
        // becomes Failed, and no connection is opened in either case.
        val secure = try {
            SecureMobileChannel.prepare(
                method = method,
                path = path,
                plaintext = payload?.toString()?.toByteArray(StandardCharsets.UTF_8) ?: ByteArray(0),
            )
        } catch (_: SecureChannelSignInRequired) {
            return JsonResponse.SignInRequired
        } catch (failure: SecureChannelException) {
            return JsonResponse.Failed(failure.message ?: "The encrypted Stay connection is unavailable.")
        }
        // Opening happens outside the try/finally below, so secure must be closed here by hand
        // before returning.
        val connection = runCatching {
            (URL(PortalNavigation.urlFor(path)).openConnection() as HttpURLConnection)
        }.getOrElse {
            secure.close()
            return JsonResponse.Failed("Could not open the Stay connection.")
        }
        return try {
            connection.requestMethod = method
            connection.connectTimeout = 8000
            connection.readTimeout = 15000
            // Redirects are followed only for GET. A redirected POST surfaces as a 3xx status and
            // lands in the else branch.
            connection.instanceFollowRedirects = method == "GET"
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("X-Requested-With", "XMLHttpRequest")
            connection.setRequestProperty("X-dGost-Client", BuildConfig.VERSION_NAME)
            connection.setRequestProperty("Cache-Control", "no-cache")
            connection.setRequestProperty("Origin", PortalNavigation.baseUrl)
            connection.setRequestProperty("Referer", PortalNavigation.urlFor(path))
            // Sends the WebView's session cookies for the portal base URL, so the API shares the
            // browser's sign-in.
            currentCookies()?.let { connection.setRequestProperty("Cookie", it) }
            if (payload != null) {
                // The XSRF header is added only when there is a payload, which in practice means
                // the POST commands.
                csrfToken()?.let { connection.setRequestProperty("X-XSRF-TOKEN", it) }
            }
            // This must run after every header is set. Reading responseCode sends the request, and
            // changing the request after that throws.
            secure.applyTo(connection)

            val status = connection.responseCode
            // Cookies are stored for every status, before the body is read, so refreshed session
            // or XSRF cookies persist even on errors.
            captureCookies(connection, path)
            when (status) {
                in 200..299 -> {
                    // A successful non-JSON response is the sign-in page rather than API data.
                    if (!secure.responseIsJson(connection)) return JsonResponse.SignInRequired
                    // A body that is not valid JSON throws JSONException. The generic catch
                    // reports it as an unreachable-server failure.
                    JsonResponse.Ok(JSONObject(secure.readText(connection)))
                }
                // 401 and 419 both send the user back to sign-in.
                401, 419 -> JsonResponse.SignInRequired
                403 -> JsonResponse.AccessDenied
                // For 422, the first validation message in the body is shown, with a generic
                // prompt as the fallback.
                422 -> JsonResponse.Failed(parseError(secure.readText(connection)) ?: "Check the values and try again.")
                404 -> JsonResponse.Failed("This Stay operation is not available.")
                409 -> JsonResponse.Failed("The record changed in Stay. Refresh before trying again.")
                else -> JsonResponse.Failed(parseError(secure.readText(connection)) ?: "Stay returned $status.")
            }
        } catch (failure: SecureChannelException) {
            // This catch comes before the generic one so that channel verification failures keep
            // their own message.
            JsonResponse.Failed(failure.message ?: "Stay's encrypted response could not be verified.")
        } catch (_: Exception) {
            JsonResponse.Failed("Stay could not be reached. Check the connection and try again.")
        } finally {
            // Also runs after the early SignInRequired return in the 2xx branch, so neither the
            // channel nor the connection is left open.
            secure.close()
            connection.disconnect()
        }
    }

    private fun currentCookies(): String? =
        CookieManager.getInstance().getCookie(PortalNavigation.baseUrl)?.takeIf { it.isNotBlank() }

    /**
     * Finds the XSRF-TOKEN pair in the cookie header and URL-decodes the value after the first
     * '=', so "XSRF-TOKEN=ab%3D" gives "ab=". Returns null when there are no cookies or no such
     * cookie.
     */
    private fun csrfToken(): String? =
        currentCookies()
            ?.split(';')
            ?.map { it.trim() }
            ?.firstOrNull { it.startsWith("XSRF-TOKEN=") }
            ?.substringAfter('=')
            ?.let { URLDecoder.decode(it, StandardCharsets.UTF_8.name()) }

    /**
     * Header names are compared case-insensitively, and each Set-Cookie value is stored under the
     * request URL. flush then persists them to the WebView's cookie store.
     */
    private fun captureCookies(connection: HttpURLConnection, path: String) {
        val headers = connection.headerFields
            .filterKeys { it.equals("Set-Cookie", ignoreCase = true) }
            .values
            .flatten()
        headers.forEach { header ->
            CookieManager.getInstance().setCookie(PortalNavigation.urlFor(path), header)
        }
        CookieManager.getInstance().flush()
    }

    /**
     * Returns the first non-blank message found under "errors", whether stored as an array entry
     * or a plain string, in key iteration order. Otherwise it returns the top-level "message". For
     * example, {"errors":{"email":["Invalid"]}} gives "Invalid", and a non-JSON body gives null.
     */
    private fun parseError(body: String): String? = runCatching {
        val data = JSONObject(body)
        data.optJSONObject("errors")?.let { errors ->
            val keys = errors.keys()
            while (keys.hasNext()) {
                when (val value = errors.opt(keys.next())) {
                    is JSONArray -> for (index in 0 until value.length()) {
                        value.optString(index).takeIf { it.isNotBlank() }?.let { return@runCatching it }
                    }
                    is String -> value.takeIf { it.isNotBlank() }?.let { return@runCatching it }
                }
            }
        }
        data.text("message")
    }.getOrNull()

    /**
     * Transport-level outcome of request, which loadDetail and command translate into their own
     * result types.
     */
    private sealed interface JsonResponse {
        data class Ok(val body: JSONObject) : JsonResponse
        data object SignInRequired : JsonResponse
        data object AccessDenied : JsonResponse
        data class Failed(val message: String) : JsonResponse
    }
}

/*
 * Loads one workspace list from Stay's mobile JSON API and turns the response into a snapshot of
 * items laid out for a phone. load and loadPath move the work onto the IO dispatcher and call
 * fetch, which prepares a request through SecureMobileChannel, sends a GET with the WebView's
 * cookies, maps the HTTP status to a MobileLoadResult and always releases the request and the
 * connection. A JSON success goes through parseSnapshot, which locates the record array, maps each
 * record using lists of fallback field names, and reorders Calendar and Reservations items by how
 * close their dates are to today. Calendar gets a second attempt against the reservations endpoint
 * when its own feed fails.
 */
package com.valmevia.dgost.android

import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads Stay's read-only mobile collections over the secure mobile channel.
 */
internal class StayMobileApi {
    suspend fun load(destination: WorkspaceDestination): MobileLoadResult = withContext(Dispatchers.IO) {
        val primary = fetch(destination, requestEndpoint(destination, LocalDate.now()))
        // Only Calendar retries. Any other destination, and a Calendar result that is Ready or
        // SignInRequired, is returned unchanged.
        if (destination != WorkspaceDestination.Calendar || (primary !is MobileLoadResult.Failed && primary != MobileLoadResult.ApiNotAvailable)) {
            return@withContext primary
        }

        // Calendar feed unavailable: show the next two weeks of arrivals instead.
        val arrivalStart = LocalDate.now()
        // The fallback keeps the Calendar destination, so parseSnapshot uses Calendar's title
        // fields and proximity sorting. It queries arrivals from today through fourteen days
        // later, with LocalDate printing each bound as yyyy-MM-dd.
        val fallback = fetch(
            WorkspaceDestination.Calendar,
            "${endpointFor(WorkspaceDestination.Reservations)}?arrival_from=$arrivalStart&arrival_until=${arrivalStart.plusDays(14)}",
        )
        // If the fallback also fails, the caller sees the original Calendar result rather than the
        // fallback's error.
        if (fallback is MobileLoadResult.Ready) {
            MobileLoadResult.Ready(fallback.snapshot.asCalendarFallback())
        } else {
            primary
        }
    }

    /**
     * Fetches an explicit endpoint path, such as a detail resource.
     */
    suspend fun loadPath(destination: WorkspaceDestination, endpoint: String): MobileLoadResult =
        withContext(Dispatchers.IO) { fetch(destination, endpoint) }

    /**
     * copy keeps the items and replaces only the heading and summary.
     */
    internal fun MobileWorkspaceSnapshot.asCalendarFallback() = copy(
        heading = "Upcoming reservations",
        summary = "Calendar movements are temporarily unavailable; showing Stay's authoritative upcoming arrivals.",
    )

    private fun fetch(destination: WorkspaceDestination, endpoint: String): MobileLoadResult {
        val secureRequest = try {
            // A failure to prepare the request returns before any connection is opened. A sign-in
            // failure is checked before the general channel error.
            SecureMobileChannel.prepare(endpoint)
        } catch (_: SecureChannelSignInRequired) {
            return MobileLoadResult.SignInRequired
        } catch (error: SecureChannelException) {
            return MobileLoadResult.Failed(error.message ?: "The encrypted Stay connection is unavailable.")
        }

        val url = PortalNavigation.urlFor(endpoint)
        // The finally block below does not cover this path, so the prepared request is closed here
        // when the URL is malformed or the connection cannot be opened.
        val connection = runCatching { URL(url).openConnection() as HttpURLConnection }.getOrNull()
            ?: run {
                secureRequest.close()
                return MobileLoadResult.Failed("Could not open the Stay connection.")
            }
        return try {
            connection.apply {
                requestMethod = "GET"
                connectTimeout = 8_000
                readTimeout = 12_000
                instanceFollowRedirects = true
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-dGost-Client", BuildConfig.VERSION_NAME)
                setRequestProperty("Cache-Control", "no-cache")
                // Sends the WebView's cookies for the portal base URL, so the API call uses the
                // same session as the portal pages. A missing or blank cookie string is not sent.
                CookieManager.getInstance().getCookie(PortalNavigation.baseUrl)?.takeIf { it.isNotBlank() }?.let {
                    setRequestProperty("Cookie", it)
                }
                // Runs after every other header is set, so the secure request sees the complete
                // connection setup.
                secureRequest.applyTo(this)
            }

            // Reading responseCode is what sends the request, so network errors surface here and
            // are caught below.
            when (connection.responseCode) {
                HttpURLConnection.HTTP_OK -> {
                    // A non-JSON success is treated as a login page.
                    if (!secureRequest.responseIsJson(connection)) return MobileLoadResult.SignInRequired
                    val text = secureRequest.readText(connection)
                    MobileLoadResult.Ready(parseSnapshot(destination, JSONObject(text)))
                }
                // 419 is grouped with 401 and 403; all three ask the user to sign in again.
                HttpURLConnection.HTTP_UNAUTHORIZED,
                419,
                HttpURLConnection.HTTP_FORBIDDEN,
                -> MobileLoadResult.SignInRequired
                // load treats this 404 result as the signal to try the Calendar fallback.
                HttpURLConnection.HTTP_NOT_FOUND -> MobileLoadResult.ApiNotAvailable
                else -> MobileLoadResult.Failed("Stay returned ${connection.responseCode}.")
            }
        } catch (error: SecureChannelException) {
            MobileLoadResult.Failed(error.message ?: "Stay's encrypted response could not be verified.")
        } catch (error: Exception) {
            MobileLoadResult.Failed("Stay could not be reached. Check the connection and try again.")
        } finally {
            secureRequest.close()
            connection.disconnect()
        }
    }

    internal fun parseSnapshot(destination: WorkspaceDestination, root: JSONObject): MobileWorkspaceSnapshot {
        // When "data" is an object it becomes the payload for the heading, summary and array
        // lookup. Otherwise the root itself is the payload.
        val payload = root.optJSONObject("data") ?: root
        // A top-level "data" array is taken as the records directly. Otherwise the first named
        // array in the payload is used, so {"data":{"reservations":[…]}} yields the reservations
        // array. With no array at all, the snapshot has no items.
        val records = root.optJSONArray("data")
            ?: payload.firstArray("items", "reservations", "events", "submissions", "invoices", "documents", "conversations")
            ?: JSONArray()
        val items = buildList {
            for (index in 0 until records.length()) {
                // Entries that are not objects are skipped, but the index still advances, so
                // fallback ids keep the record's position in the array.
                val record = records.optJSONObject(index) ?: continue
                add(record.toWorkspaceItem(destination, index))
            }
        }

        val today = LocalDate.now()
        return MobileWorkspaceSnapshot(
            heading = payload.firstText("heading", "title") ?: destination.label,
            summary = payload.firstText("summary", "description"),
            items = items.sortedForPhone(destination, today),
        )
    }

    private fun JSONObject.toWorkspaceItem(destination: WorkspaceDestination, index: Int): MobileWorkspaceItem {
        // An explicit "title" wins for every destination. Otherwise each destination tries its own
        // names in order and ends with a fixed label.
        val title = firstText("title") ?: when (destination) {
            WorkspaceDestination.Calendar,
            WorkspaceDestination.Reservations -> firstText("lead_name", "guest_name", "reference", "display_name") ?: "Reservation"
            WorkspaceDestination.Service -> firstText("title") ?: "Staff task"
            WorkspaceDestination.CheckIn -> firstText("guest_name", "lead_name", "party_name", "display_name", "reference") ?: "Guest form"
            WorkspaceDestination.Invoices -> firstText("number", "document_number", "reference", "recipient_name") ?: "Invoice"
            WorkspaceDestination.Messages -> firstText("subject", "guest_name", "sender_name") ?: "Conversation"
            WorkspaceDestination.Wallet -> firstText("description", "type") ?: "Wallet activity"
        }
        // An arrival A and a departure D give "A → D", and either one alone gives just that value.
        // With neither, the empty string falls back to a property, unit or name field, which may
        // still be null.
        val subtitle = firstText("subtitle")
            ?: listOfNotNull(
                firstText("arrival", "arrival_date", "starts_at", "business_date"),
                firstText("departure", "departure_date", "ends_at"),
            ).joinToString(" → ").ifBlank {
                firstText("property_name", "unit_name", "recipient_name", "sender_name")
            }
        val detail = firstText("detail")
            ?: firstText("total_formatted", "amount_formatted", "latest_message_preview", "preview")
        // Dates accept full timestamps because only the first ten characters are parsed.
        val parsedArrival = firstText("arrival", "arrival_date", "starts_at", "business_date").toLocalDateOrNull()
        val parsedDeparture = firstText("departure", "departure_date", "ends_at").toLocalDateOrNull()
        // When the date fields are missing, dates are read from the subtitle text in order: the
        // first match becomes the arrival and the second the departure.
        val dateMatches = DATE_PATTERN.findAll(subtitle.orEmpty()).mapNotNull { it.value.toLocalDateOrNull() }.toList()
        return MobileWorkspaceItem(
            id = firstText("id", "uuid", "reference") ?: "${destination.name}-$index",
            title = title,
            subtitle = subtitle,
            detail = detail,
            status = firstText("status_label", "status", "state"),
            webPath = firstText("web_path", "portal_path", "url")?.takeIf { it.startsWith('/') || PortalNavigation.isTrusted(it) },
            arrivalDate = parsedArrival ?: dateMatches.getOrNull(0),
            departureDate = parsedDeparture ?: dateMatches.getOrNull(1),
            totalAmount = firstText("total_amount", "gross_total", "total"),
            paidAmount = firstText("paid_amount", "paid_total", "paid"),
            balanceDue = firstText("balance_due", "amount_due", "remaining_amount"),
            currency = firstText("currency"),
        )
    }

    /**
     * Today's calendar should emphasize what is actually happening now, then the
     * next arrival, then the most recent departure. Undated operational cards keep
     * Stay's priority order at the end. Other destinations keep Stay's order.
     */
    internal fun List<MobileWorkspaceItem>.sortedForPhone(
        destination: WorkspaceDestination,
        today: LocalDate,
    ): List<MobileWorkspaceItem> =
        if (destination == WorkspaceDestination.Calendar || destination == WorkspaceDestination.Reservations) {
            // Sorting on phase, then day distance, then original index keeps Stay's order among
            // ties.
            this
                .withIndex()
                .sortedWith(
                    compareBy<IndexedValue<MobileWorkspaceItem>>(
                        { it.value.proximityPhase(today) },
                        { it.value.proximityDays(today) },
                        { it.index },
                    ),
                )
                .map { it.value }
        } else {
            this
        }

    /**
     * Phase 0 covers items under way, such as one that arrived yesterday and departs tomorrow. It
     * also covers an item arriving today, or one with only a future departure. Future arrivals
     * come next, past departures after them, and undated items last.
     */
    private fun MobileWorkspaceItem.proximityPhase(today: LocalDate): Int = when {
        arrivalDate == null && departureDate == null -> 3
        arrivalDate != null && arrivalDate.isAfter(today) -> 1
        departureDate != null && departureDate.isBefore(today) -> 2
        else -> 0
    }

    /**
     * Upcoming arrivals in 3 and 10 days get keys (1,3) and (1,10), so the nearer one comes first.
     * Past departures count days backward from today, so the most recent comes first.
     */
    private fun MobileWorkspaceItem.proximityDays(today: LocalDate): Long = when {
        arrivalDate != null && arrivalDate.isAfter(today) -> ChronoUnit.DAYS.between(today, arrivalDate)
        departureDate != null && departureDate.isBefore(today) -> ChronoUnit.DAYS.between(departureDate, today)
        else -> 0L
    }

    private fun JSONObject.firstArray(vararg names: String): JSONArray? =
        names.firstNotNullOfOrNull { name -> optJSONArray(name) }

    /**
     * optString returns an empty string for a missing key and "null" for a JSON null, so both are
     * rejected. Numbers and booleans come back as their text, for example 42 becomes "42".
     */
    private fun JSONObject.firstText(vararg names: String): String? =
        names.firstNotNullOfOrNull { name -> optString(name).trim().takeIf { it.isNotEmpty() && it != "null" } }

    /**
     * Input that is too short or not a valid ISO date gives null instead of throwing.
     */
    private fun String?.toLocalDateOrNull(): LocalDate? =
        this?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }

    companion object {
        /**
         * This mapping is also used to build the Calendar fallback path, which reuses the
         * reservations endpoint.
         */
        fun endpointFor(destination: WorkspaceDestination): String = when (destination) {
            WorkspaceDestination.Calendar -> "/api/v1/mobile/calendar"
            WorkspaceDestination.Reservations -> "/api/v1/mobile/reservations"
            WorkspaceDestination.Service -> "/api/v1/mobile/service-tasks"
            WorkspaceDestination.CheckIn -> "/api/v1/mobile/guest-submissions"
            WorkspaceDestination.Invoices -> "/api/v1/mobile/invoices"
            WorkspaceDestination.Messages -> "/api/v1/mobile/conversations"
            WorkspaceDestination.Wallet -> "/api/v1/mobile/wallet"
        }

        /**
         * Reservations asks for arrivals from 30 days ago to 90 days ahead, Calendar asks for 14
         * days, and every other destination is requested without filters.
         */
        internal fun requestEndpoint(destination: WorkspaceDestination, today: LocalDate): String = when (destination) {
            WorkspaceDestination.Calendar -> "${endpointFor(destination)}?days=14"
            WorkspaceDestination.Reservations -> {
                val from = today.minusDays(30)
                val until = today.plusDays(90)
                "${endpointFor(destination)}?arrival_from=$from&arrival_until=$until"
            }
            else -> endpointFor(destination)
        }

        /**
         * The pattern only matches the yyyy-MM-dd shape. Impossible dates such as month 13 are
         * dropped later by toLocalDateOrNull.
         */
        private val DATE_PATTERN = Regex("\\d{4}-\\d{2}-\\d{2}")
    }
}

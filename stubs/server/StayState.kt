// Stand-in for the Stay portal's data and its /api/v1/mobile endpoints (the real backend cannot be had here).
// In-memory state seeded from stay-seed.json (dates given as "@today+N") and changed by every command; each
// endpoint answers in the shape the app's API classes parse and rejects bad input with a Laravel-style 422
// {"message": ..., "errors": {field: [message]}}. Reached through StayServer, which handles sign-in and the
// secure channel around it.
package com.valmevia.dgost.android.stubs

import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.charset.StandardCharsets.UTF_8
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

internal class Reply(
    val status: Int,
    val body: ByteArray = ByteArray(0),
    val contentType: String = "application/json",
    val headers: List<Pair<String, String>> = emptyList(),
)

internal fun json(status: Int, value: JSONObject) = Reply(status, value.toString().toByteArray(UTF_8))
internal fun ok(value: JSONObject) = json(200, value)
internal fun message(status: Int, text: String) = json(status, JSONObject().put("message", text))
internal fun parseObject(body: ByteArray): JSONObject = runCatching { JSONObject(String(body, UTF_8)) }.getOrElse { JSONObject() }
internal fun now(): String = OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).toString()
internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
internal fun JSONObject.text(name: String): String? = optString(name).trim().takeIf { it.isNotEmpty() && it != "null" }

/** Collects Laravel-style validation errors; the first message of a field wins. */
internal class Invalid {
    private val errors = JSONObject()
    val failed get() = errors.length() > 0

    fun check(passes: Boolean, field: String, text: String) = apply {
        if (!passes && !errors.has(field)) errors.put(field, JSONArray().put(text))
    }

    fun reply(): Reply {
        val first = errors.getJSONArray(errors.keys().next()).getString(0)
        val more = errors.length() - 1
        val text = if (more > 0) "$first (and $more more error${if (more == 1) "" else "s"})" else first
        return json(422, JSONObject().put("message", text).put("errors", errors))
    }
}

internal class StayState {
    private lateinit var data: JSONObject
    private var sequence = 0
    private val today get() = LocalDate.now()

    init {
        reset()
    }

    fun reset() {
        val seed = checkNotNull(StayState::class.java.getResourceAsStream("/stay-seed.json")) { "stay-seed.json is missing" }
        data = resolveDates(JSONObject(seed.use { String(it.readBytes(), UTF_8) })) as JSONObject
        sequence = 0
    }

    private fun resolveDates(value: Any?): Any? = when (value) {
        is JSONObject -> value.apply { keys().asSequence().toList().forEach { put(it, resolveDates(get(it))) } }
        is JSONArray -> value.apply { for (index in 0 until length()) put(index, resolveDates(get(index))) }
        is String -> DATE_MARK.replace(value) { today.plusDays(it.groupValues[1].ifEmpty { "0" }.toLong()).toString() }
        else -> value
    }

    private fun list(name: String): List<JSONObject> = data.getJSONArray(name).objects()
    private fun find(name: String, id: String?, key: String = "id") = list(name).firstOrNull { id != null && it.optString(key) == id }
    private fun nextId(prefix: String) = "$prefix-${9000 + ++sequence}"
    private fun user() = data.getJSONObject("user").getString("name")
    private fun date(value: String?) = value?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    private fun notFound(what: String) = message(404, "$what was not found.")
    private fun prepend(array: JSONArray, item: JSONObject) = JSONArray(listOf(item) + array.objects())
    private fun wrap(value: Any) = JSONObject().put("data", value)
    private fun strings(array: JSONArray?) = array?.let { (0 until it.length()).map(it::getString) }.orEmpty()
    private fun idName(record: JSONObject) = JSONObject().put("id", record.getString("id")).put("name", record.getString("name"))

    fun mobile(method: String, path: String, query: Map<String, String>, body: ByteArray, contentType: String, meta: JSONObject?): Reply {
        val input = if (contentType.contains("json")) parseObject(body) else JSONObject()
        val s = path.removePrefix("/api/v1/mobile/").split('/')
        val get = method == "GET"
        val post = method == "POST"
        return when {
            get && s == listOf("bootstrap") -> ok(bootstrap())
            get && s == listOf("calendar") -> calendar(query["days"])
            get && s == listOf("reservations") -> reservations(query)
            get && s.size == 2 && s[0] == "reservations" -> find("reservations", s[1])?.let { ok(wrap(reservationDetail(it))) } ?: notFound("The reservation")
            get && s == listOf("guest-submissions") -> ok(collection("Guest forms", list("guest_submissions").map(::submissionItem)))
            get && s.size == 2 && s[0] == "guest-submissions" -> find("guest_submissions", s[1])?.let { ok(wrap(submissionDetail(it))) } ?: notFound("The guest form")
            post && s.size == 3 && s[0] == "guest-submissions" && s[2] in setOf("accept", "reject") -> review(s[1], s[2] == "accept", input)
            get && s == listOf("guest-reports") -> ok(collection("AJPES reports", guestBook().map(::reportItem)))
            post && s.size == 3 && s[0] == "guest-reports" && s[2] == "submit" -> submitReport(s[1], input)
            get && s == listOf("check-in", "setup") -> ok(wrap(checkInSetup()))
            post && s == listOf("check-ins") -> checkIn(input)
            post && s == listOf("document-scan") -> scanDocument(body, contentType, meta)
            get && s == listOf("service-tasks") -> serviceBoard(query["property"])
            post && s.size == 3 && s[0] == "service-tasks" && s[2] == "transition" -> transition(s[1], input)
            post && s.size == 3 && s[0] == "service-tasks" && s[2] == "comments" -> comment(s[1], input)
            post && s.size == 3 && s[0] == "rooms" && s[2] == "readiness" -> readiness(s[1], input)
            post && s == listOf("breakfast", "lookup") -> lookupBreakfast(input)
            post && s == listOf("breakfast", "attendance") -> recordBreakfast(input)
            get && s == listOf("invoices") -> ok(collection("Invoices", list("invoices").map(::invoiceItem)))
            get && s.size == 2 && s[0] == "invoices" -> find("invoices", s[1])?.let { ok(wrap(invoiceDetail(it))) } ?: notFound("The invoice")
            get && s == listOf("conversations") -> ok(collection("Messages", list("conversations").map(::conversationItem)))
            get && s == listOf("wallet") -> ok(wrap(wallet()))
            post && s == listOf("wallet", "withdrawals") -> withdraw(input)
            post && s == listOf("feedback-reports") -> feedback(input)
            else -> message(404, "Not found.")
        }
    }

    private fun collection(heading: String, items: List<JSONObject>, summary: String? = null) =
        JSONObject().put("heading", heading).put("summary", summary).put("data", JSONArray(items))

    // Workspace ----------------------------------------------------------------------------------

    private fun company() = checkNotNull(find("companies", data.getString("current_company")))

    fun auth(): JSONObject = company().let {
        JSONObject().put("user", data.getJSONObject("user"))
            .put("tenant", idName(it).put("product", JSONObject().put("modules", it.getJSONArray("modules"))))
    }

    private fun bootstrap(): JSONObject {
        val current = company()
        val workspaces = list("companies").map {
            idName(it).put("selected", it === current)
        }
        val workspace = idName(current).put("modules", current.getJSONArray("modules"))
        return JSONObject().put("data", JSONObject().put("workspace", workspace).put("workspaces", JSONArray(workspaces)).put("user", data.getJSONObject("user")))
    }

    fun switchCompany(tenantId: String?): Reply {
        val company = find("companies", tenantId?.trim())
            ?: return Invalid().check(false, "tenant_id", if (tenantId.isNullOrBlank()) "Choose a company." else "The selected company is not available to this account.").reply()
        data.put("current_company", company.getString("id"))
        return ok(bootstrap())
    }

    // Reservations and calendar -------------------------------------------------------------------

    private fun arrival(record: JSONObject) = LocalDate.parse(record.getString("arrival_date"))
    private fun departure(record: JSONObject) = LocalDate.parse(record.getString("departure_date"))

    private fun reservationItem(reservation: JSONObject): JSONObject {
        val room = find("rooms", reservation.text("unit_id"), "unit_id")
        return JSONObject().put("id", reservation.getString("id")).put("reference", reservation.getString("public_reference"))
            .put("lead_name", reservation.getString("lead_name"))
            .put("arrival_date", reservation.getString("arrival_date")).put("departure_date", reservation.getString("departure_date"))
            .put("status", reservation.text("stay_state")).put("property_name", find("properties", reservation.text("property_id"))?.getString("name"))
            .put("unit_name", room?.let { "${it.getString("unit_code")} · ${it.getString("unit_name")}" })
            .put("total_amount", reservation.text("total_amount")).put("currency", reservation.text("currency"))
            .put("web_path", "/reservations/${reservation.getString("id")}")
    }

    private fun calendar(daysText: String?): Reply {
        val days = daysText?.toIntOrNull() ?: if (daysText == null) 14 else -1
        if (days !in 1..62) return Invalid().check(false, "days", "The days field must be between 1 and 62.").reply()
        val until = today.plusDays(days.toLong())
        // Each stay comes as its next movement from today: its arrival, or its departure once the guest is in house.
        fun inHouse(record: JSONObject) = arrival(record).isBefore(today)
        val items = list("reservations").filter { !arrival(it).isAfter(until) && !departure(it).isBefore(today) }
            .sortedBy { if (inHouse(it)) departure(it) else arrival(it) }
        val arriving = items.count { arrival(it) == today }
        val leaving = items.count { departure(it) == today }
        val movements = items.map { reservationItem(it).put("detail", if (inHouse(it)) "Departure" else "Arrival") }
        return ok(collection("Calendar", movements, "$arriving arriving and $leaving leaving today; next $days days."))
    }

    private fun reservations(query: Map<String, String>): Reply {
        val from = query["arrival_from"]?.let { date(it) ?: LocalDate.MIN }
        val until = query["arrival_until"]?.let { date(it) ?: LocalDate.MIN }
        val invalid = Invalid()
            .check(from != LocalDate.MIN, "arrival_from", "The arrival from field must be a valid date.")
            .check(until != LocalDate.MIN && (from == null || until == null || !until.isBefore(from)), "arrival_until", "The arrival until field must be a date after arrival from.")
        if (invalid.failed) return invalid.reply()
        val items = list("reservations").filter { (from == null || !arrival(it).isBefore(from)) && (until == null || !arrival(it).isAfter(until)) }
        return ok(collection("Reservations", items.map(::reservationItem)))
    }

    private fun reservationDetail(reservation: JSONObject): JSONObject {
        val token = reservation.text("guest_services_token")
        val guestServices = JSONObject().put("configured", token != null)
            .put("url", token?.let { "https://portal.example/guest-services/$it" })
            .put("recipient_email", reservation.text("lead_email")).put("last_sent_at", reservation.text("guest_services_sent_at"))
        val state = reservation.getString("lifecycle_state")
        val can = JSONObject().put("amend", state != "cancelled" && !departure(reservation).isBefore(today))
            .put("confirm", state == "tentative").put("cancel", state != "cancelled" && arrival(reservation).isAfter(today))
        return JSONObject(reservation.toString()).put("guest_services", guestServices).put("can", can)
            .put("web_path", "/reservations/${reservation.getString("id")}")
    }

    // Guest forms, guest book and AJPES reports ---------------------------------------------------

    private fun guestName(guest: JSONObject) = listOfNotNull(guest.text("given_name"), guest.text("family_name")).joinToString(" ")

    private fun submissionItem(submission: JSONObject): JSONObject {
        val guests = submission.getJSONArray("guests").objects()
        return JSONObject().put("id", submission.getString("id")).put("guest_name", guests.firstOrNull()?.let(::guestName))
            .put("guest_count", guests.size).put("status", submission.getString("status"))
            .put("arrival_date", submission.text("arrival_date")).put("departure_date", submission.text("departure_date"))
            .put("submitted_at", submission.text("submitted_at")).put("web_path", "/guests/submissions/${submission.getString("id")}")
    }

    private fun submissionDetail(submission: JSONObject): JSONObject {
        val guests = submission.getJSONArray("guests").objects().map {
            JSONObject(it.toString()).put("arrival_date", submission.text("arrival_date")).put("departure_date", submission.text("departure_date"))
        }
        return JSONObject(submission.toString()).put("guests", JSONArray(guests)).put("guest_count", guests.size)
            .put("web_path", "/guests/submissions/${submission.getString("id")}")
    }

    private fun review(id: String, accept: Boolean, input: JSONObject): Reply {
        val submission = find("guest_submissions", id) ?: return notFound("The guest form")
        val note = input.text("note")
        val invalid = Invalid().check((note?.length ?: 0) <= 1000, "note", "The note may not be greater than 1000 characters.")
        if (invalid.failed) return invalid.reply()
        val status = submission.getString("status")
        if (status != "pending") return message(409, "This guest form was already $status.")
        submission.put("status", if (accept) "accepted" else "rejected").put("review_note", note)
        val guests = if (accept) submission.getJSONArray("guests").objects() else emptyList()
        val reference = find("reservations", submission.text("reservation_id"))?.getString("public_reference")
        guests.forEach {
            addToGuestBook(submission.getString("property_id"), reference, guestName(it), submission.getString("arrival_date"), submission.getString("departure_date"))
        }
        return ok(wrap(JSONObject().put("id", id).put("status", submission.getString("status")).put("guests_created", guests.size)))
    }

    private fun addToGuestBook(propertyId: String, reference: String?, name: String, arrival: String, departure: String): JSONObject {
        val entry = JSONObject().put("id", nextId("gb")).put("property_id", propertyId).put("book_reference", reference ?: "")
            .put("display_name", name).put("arrival_date", arrival).put("departure_date", departure).put("report_state", "validated")
        data.getJSONArray("guest_book").put(entry)
        return entry
    }

    private fun guestBook() = list("guest_book").sortedByDescending { it.getString("arrival_date") }

    // A guest-book entry and its AJPES report share one id.
    private fun reportItem(entry: JSONObject) = JSONObject().put("id", entry.getString("id"))
        .put("title", "Arrival report · ${entry.getString("display_name")}")
        .put("subtitle", "${entry.getString("arrival_date")} → ${entry.getString("departure_date")}")
        .put("status", entry.getString("report_state")).put("reference", entry.text("book_reference"))
        .put("web_path", "/guests/reporting")

    private fun submitReport(id: String, input: JSONObject): Reply {
        val entry = find("guest_book", id) ?: return notFound("The AJPES report")
        val key = input.text("idempotency_key")
        val invalid = Invalid().check(key != null, "idempotency_key", "The idempotency key field is required.")
        if (invalid.failed) return invalid.reply()
        val state = entry.getString("report_state")
        if (entry.text("submit_key") != key) {
            if (state in SENT_REPORT_STATES) return message(409, "This guest was already reported to AJPES.")
            if (state !in READY_REPORT_STATES) return Invalid().check(false, "report", "This report is not ready for AJPES yet.").reply()
            entry.put("report_state", "queued").put("submit_key", key)
        }
        return ok(wrap(JSONObject().put("id", id).put("status", entry.getString("report_state"))))
    }

    // Check-in ------------------------------------------------------------------------------------

    fun checkInSetup(): JSONObject {
        val settings = data.getJSONObject("check_in")
        val recent = guestBook().map { entry ->
            JSONObject().also { copy -> listOf("id", "book_reference", "display_name", "arrival_date", "departure_date", "report_state").forEach { copy.put(it, entry.opt(it)) } }
        }
        return JSONObject()
            .put("properties", JSONArray(list("properties").map(::idName)))
            .put("reservationId", JSONObject.NULL)
            .put("recent", JSONArray(recent))
            .put("document_scan", settings.getJSONObject("document_scan"))
            .put("integrations", JSONObject().put("vila_elasan", settings.getJSONObject("vila_elasan")))
    }

    fun checkIn(input: JSONObject): Reply {
        val propertyId = input.text("property_id")
        val reservationId = input.text("reservation_id")
        val key = input.text("idempotency_key")
        val arrival = date(input.text("arrival_date"))
        val departure = date(input.text("departure_date"))
        val targets = strings(input.optJSONArray("sync_targets"))
        val guests = input.optJSONArray("guests")?.objects().orEmpty()
        val invalid = Invalid()
            .check(find("properties", propertyId) != null, "property_id", if (propertyId == null) "The property field is required." else "The selected property is invalid.")
            .check(reservationId == null || find("reservations", reservationId) != null, "reservation_id", "The selected reservation is invalid.")
            .check(key != null, "idempotency_key", "The idempotency key field is required.")
            .check(arrival != null, "arrival_date", "The arrival date field must be a valid date.")
            .check(departure != null && (arrival == null || departure.isAfter(arrival)), "departure_date", "The departure date must be a date after the arrival date.")
            .check(targets.all { it == "vila_elasan" } && (targets.isEmpty() || data.getJSONObject("check_in").getJSONObject("vila_elasan").optBoolean("available")), "sync_targets", "The selected sync target is not available.")
            .check(guests.isNotEmpty(), "guests", "Add at least one guest.")
        guests.forEachIndexed { index, guest ->
            invalid.check(guest.text("given_name") != null, "guests.$index.given_name", "The given name field is required.")
                .check(guest.text("family_name") != null, "guests.$index.family_name", "The family name field is required.")
                .check(date(guest.text("birth_date"))?.isBefore(today) == true, "guests.$index.birth_date", "The birth date must be a valid date before today.")
                .check(guest.text("sex") in setOf("M", "F"), "guests.$index.sex", "The sex field must be M or F.")
                .check(guest.text("document_type") in setOf("passport", "id_card"), "guests.$index.document_type", "The document type must be passport or id_card.")
                .check(guest.text("document_number") != null, "guests.$index.document_number", "The document number field is required.")
                .check(guest.text("citizenship_code")?.matches(Regex("[A-Z]{2,3}")) == true, "guests.$index.citizenship_code", "The citizenship must be a country code.")
        }
        if (invalid.failed) return invalid.reply()
        val done = data.optJSONObject("check_in_requests") ?: JSONObject().also { data.put("check_in_requests", it) }
        done.optJSONObject(key!!)?.let { return json(200, it) }
        val reference = find("reservations", reservationId)?.getString("public_reference")
        val entries = guests.map {
            addToGuestBook(propertyId!!, reference, guestName(it), arrival.toString(), departure.toString()).put("synced_to", JSONArray(targets))
        }
        val response = JSONObject().put("data", JSONObject().put("guests", JSONArray(entries)).put("sync_targets", JSONArray(targets)))
        done.put(key, response)
        return json(201, response)
    }

    // The AI document reader cannot run here: any JPEG gets the seed's one identity, marked for review.
    private fun scanDocument(body: ByteArray, contentType: String, meta: JSONObject?): Reply {
        val jpeg = body.size > 3 && body[0] == 0xFF.toByte() && body[1] == 0xD8.toByte() && body[2] == 0xFF.toByte()
        val invalid = Invalid()
            .check(contentType.startsWith("image/jpeg") && jpeg, "document", "Send the document photo as a JPEG image.")
            .check(body.size <= 10 * 1024 * 1024, "document", "The document photo may not be larger than 10 MB.")
            .check(meta?.optBoolean("consent_accepted") == true, "consent_accepted", "Accept the AI document reading consent first.")
        if (invalid.failed) return invalid.reply()
        val settings = data.getJSONObject("check_in")
        val identity = JSONObject().put("identity", settings.getJSONObject("scan_identity")).put("confidence", 0.74)
            .put("sex_source", "document").put("warnings", JSONArray())
        val result = JSONObject().put("requires_review", true).put("identities", JSONArray().put(identity))
            .put("warnings", JSONArray().put("Check every field against the document before saving."))
        return ok(wrap(result).put("meta", JSONObject().put("model", settings.getJSONObject("document_scan").getString("model"))))
    }

    // Service board, rooms and breakfast ----------------------------------------------------------

    private fun roomJson(room: JSONObject): JSONObject {
        val stays = list("reservations").filter { it.text("unit_id") == room.getString("unit_id") }
        val copy = JSONObject(room.toString())
            .put("occupied_tonight", stays.any { !arrival(it).isAfter(today) && departure(it).isAfter(today) })
        // The app reads these two as "present and not blank", so false is left out.
        if (stays.any { arrival(it) == today }) copy.put("arrival_today", true)
        if (stays.any { departure(it) == today }) copy.put("departure_today", true)
        return copy
    }

    private fun taskJson(task: JSONObject): JSONObject {
        val status = task.getString("status")
        val room = find("rooms", task.text("unit_id"), "unit_id")
        val due = task.text("due_at")?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() }
        return JSONObject(task.toString())
            .put("unit", room?.let { JSONObject().put("code", it.getString("unit_code")).put("name", it.getString("unit_name")) })
            .put("is_overdue", status != "completed" && due?.isBefore(OffsetDateTime.now()) == true)
            .put("allowed_transitions", data.getJSONObject("task_transitions").optJSONArray(status) ?: JSONArray())
    }

    private fun workReport(from: LocalDate): List<JSONObject> =
        list("tasks").filter { task -> task.getString("status") == "completed" && task.text("completed_at")?.take(10)?.let { date(it) }?.let { !it.isBefore(from) } == true }
            .groupBy { Triple(it.getString("property_id"), it.text("assignee") ?: "Staff", it.getString("area")) }
            .map { (group, tasks) ->
                JSONObject().put("client", company().getString("name")).put("property", find("properties", group.first)?.getString("name"))
                    .put("worker", group.second).put("area", group.third).put("task_count", tasks.size)
                    .put("norm_minutes", tasks.sumOf { it.optInt("norm_minutes", 0) })
                    .put("norm_amount", tasks.fold(BigDecimal.ZERO) { sum, it -> sum + BigDecimal(it.text("norm_amount") ?: "0") }.setScale(2, RoundingMode.HALF_UP).toPlainString())
                    .put("currency", tasks.firstNotNullOfOrNull { it.text("norm_currency") } ?: "EUR")
            }

    private fun serviceBoard(propertyId: String?): Reply {
        val property = if (propertyId == null) list("properties").first() else find("properties", propertyId)
            ?: return Invalid().check(false, "property", "The selected property is invalid.").reply()
        val id = property.getString("id")
        val tasks = JSONArray(list("tasks").filter { it.getString("property_id") == id }.map(::taskJson))
        val from = today.minusDays(6)
        val report = workReport(from)
        val board = JSONObject()
            .put("properties", JSONArray(list("properties").map(::idName)))
            .put("selected_property_id", id).put("tasks", tasks).put("items", tasks)
            .put("rooms", JSONArray(list("rooms").filter { it.getString("property_id") == id }.map(::roomJson)))
            .put("work_report", JSONArray(report)).put("my_client_report", JSONArray(report.filter { it.getString("worker") == user() }))
            .put("can_manage", true).put("can_scan_breakfast", true)
            .put("report_period", JSONObject().put("from", from.toString()).put("to", today.toString()))
        return ok(wrap(board))
    }

    private fun transition(id: String, input: JSONObject): Reply {
        val task = find("tasks", id) ?: return notFound("The task")
        val target = input.text("target")
        val status = task.getString("status")
        val allowed = strings(data.getJSONObject("task_transitions").optJSONArray(status))
        val invalid = Invalid().check(target != null, "target", "The target field is required.")
            .check(target in allowed, "target", "The task is ${status.replace('_', ' ')} and cannot move to ${target?.replace('_', ' ')}.")
        if (invalid.failed) return invalid.reply()
        task.put("status", target)
        if (target != "open" && task.text("assignee") == null) task.put("assignee", user())
        if (target == "completed") task.put("completed_at", now()) else task.remove("completed_at")
        return ok(wrap(taskJson(task)))
    }

    private fun comment(id: String, input: JSONObject): Reply {
        val task = find("tasks", id) ?: return notFound("The task")
        val body = input.text("body")
        val invalid = Invalid().check(body != null, "body", "The comment field is required.")
            .check((body?.length ?: 0) <= 1000, "body", "The comment may not be greater than 1000 characters.")
        if (invalid.failed) return invalid.reply()
        val comment = JSONObject().put("id", nextId("c")).put("author", user()).put("body", body).put("created_at", now())
        task.getJSONArray("comments").put(comment)
        return json(201, wrap(comment))
    }

    private fun readiness(roomId: String, input: JSONObject): Reply {
        val room = find("rooms", roomId, "unit_id") ?: return notFound("The room")
        val target = input.text("target")
        val current = room.getString("readiness")
        val allowed = strings(data.getJSONObject("room_readiness").optJSONArray(current))
        val invalid = Invalid().check(target != null, "target", "The target field is required.")
            .check(target in allowed, "target", "The room is ${current.replace('_', ' ')} and cannot be marked ${target?.replace('_', ' ')}.")
        if (invalid.failed) return invalid.reply()
        room.put("readiness", target)
        return ok(wrap(roomJson(room)))
    }

    private fun pass(code: String?) = list("breakfast_passes").firstOrNull { code != null && it.getString("code").equals(code.trim(), ignoreCase = true) }

    // Breakfast is served the morning after each night: from the day after arrival to departure day.
    private fun breakfastIncluded(pass: JSONObject, day: LocalDate): Boolean {
        val reservation = checkNotNull(find("reservations", pass.getString("reservation_id")))
        return day.isAfter(arrival(reservation)) && !day.isAfter(departure(reservation))
    }

    private fun passJson(pass: JSONObject, day: LocalDate): JSONObject {
        val reservation = checkNotNull(find("reservations", pass.getString("reservation_id")))
        val property = find("properties", reservation.text("property_id"))
        val expected = pass.optInt("included_quantity") + pass.optInt("ordered_quantity")
        val attended = pass.getJSONObject("attendance").optInt(day.toString(), 0)
        return JSONObject().put("code", pass.getString("code")).put("property_name", property?.getString("name"))
            .put("reference", reservation.getString("public_reference"))
            .put("service_date", day.toString()).put("valid_from", arrival(reservation).plusDays(1).toString())
            .put("valid_until", reservation.getString("departure_date"))
            .put("included_quantity", pass.optInt("included_quantity")).put("ordered_quantity", pass.optInt("ordered_quantity"))
            .put("expected_quantity", expected).put("attended_quantity", attended).put("remaining_quantity", maxOf(0, expected - attended))
            .put("eligible", breakfastIncluded(pass, day))
    }

    private fun lookupBreakfast(input: JSONObject): Reply {
        val code = input.text("code")
        val pass = pass(code)
        val invalid = Invalid().check(code != null, "code", "The code field is required.")
            .check(pass != null, "code", "No breakfast pass matches this code.")
        if (invalid.failed) return invalid.reply()
        return ok(wrap(passJson(pass!!, today)))
    }

    private fun recordBreakfast(input: JSONObject): Reply {
        val pass = pass(input.text("code"))
        val day = date(input.text("service_date"))
        val quantity = input.opt("quantity")
        val expected = pass?.let { it.optInt("included_quantity") + it.optInt("ordered_quantity") } ?: 0
        val invalid = Invalid().check(pass != null, "code", "No breakfast pass matches this code.")
            .check(day != null, "service_date", "The service date must be a valid date.")
            .check(pass == null || day == null || breakfastIncluded(pass, day), "service_date", "Breakfast is not included on this date.")
            .check(quantity is Int && quantity in 0..expected, "quantity", "The quantity must be between 0 and $expected.")
            .check(input.text("request_key") != null, "request_key", "The request key field is required.")
        if (invalid.failed) return invalid.reply()
        pass!!.getJSONObject("attendance").put(day.toString(), quantity as Int)
        return ok(wrap(passJson(pass, day!!)))
    }

    // Invoices and messages -----------------------------------------------------------------------

    private fun amount(value: String?) = BigDecimal(value ?: "0").setScale(2, RoundingMode.HALF_UP)

    private fun invoiceTotals(invoice: JSONObject): Map<String, String> {
        val lines = invoice.getJSONArray("lines").objects()
        val gross = lines.fold(BigDecimal.ZERO) { sum, line -> sum + amount(line.text("quantity")) * amount(line.text("unit_price")) }.setScale(2, RoundingMode.HALF_UP)
        val net = lines.fold(BigDecimal.ZERO) { sum, line ->
            val lineGross = amount(line.text("quantity")) * amount(line.text("unit_price"))
            sum + lineGross.divide(BigDecimal.ONE + BigDecimal(line.text("vat_rate") ?: "0").movePointLeft(2), 2, RoundingMode.HALF_UP)
        }
        val paid = invoice.getJSONArray("payments").objects().fold(BigDecimal.ZERO) { sum, payment -> sum + amount(payment.text("amount")) }
        val advances = amount(invoice.text("advances"))
        return mapOf("net_total" to net, "vat_total" to gross - net, "gross_total" to gross, "paid" to paid, "advances" to advances, "balance_due" to gross - paid - advances)
            .mapValues { it.value.setScale(2, RoundingMode.HALF_UP).toPlainString() }
    }

    private fun invoiceItem(invoice: JSONObject): JSONObject {
        val totals = invoiceTotals(invoice)
        val currency = invoice.text("currency") ?: "EUR"
        return JSONObject().put("id", invoice.getString("id")).put("number", invoice.getString("number"))
            .put("document_type", invoice.text("document_type")).put("status", invoice.text("status"))
            .put("issue_date", invoice.text("issue_date")).put("recipient_name", invoice.text("recipient_name"))
            .put("gross_total", totals["gross_total"]).put("paid", totals["paid"]).put("balance_due", totals["balance_due"])
            .put("currency", currency).put("total_formatted", "${totals["gross_total"]} $currency")
            .put("web_path", "/finance/invoices/${invoice.getString("id")}")
    }

    private fun invoiceDetail(invoice: JSONObject): JSONObject {
        val detail = JSONObject(invoice.toString())
        invoiceTotals(invoice).forEach { (key, value) -> detail.put(key, value) }
        detail.getJSONArray("lines").objects().forEach { it.put("gross_amount", (amount(it.text("quantity")) * amount(it.text("unit_price"))).setScale(2, RoundingMode.HALF_UP).toPlainString()) }
        return detail.put("document_path", "/finance/invoices/${invoice.getString("id")}/pdf").put("web_path", "/finance/invoices/${invoice.getString("id")}")
    }

    private fun conversationItem(conversation: JSONObject) =
        JSONObject(conversation.toString()).put("web_path", "/mailbox/${conversation.getString("id")}")

    // Wallet --------------------------------------------------------------------------------------

    fun wallet(): JSONObject {
        val wallet = data.getJSONObject("wallet")
        val summary = JSONObject()
        listOf("balance", "withdrawal_fee", "currency", "commission_rate").forEach { summary.put(it, wallet.get(it)) }
        return JSONObject().put("summary", summary).put("payout_destination", wallet.getJSONObject("payout_destination"))
            .put("withdrawals", wallet.getJSONArray("withdrawals")).put("entries", wallet.getJSONArray("entries"))
            .put("items", wallet.getJSONArray("entries"))
    }

    fun withdraw(input: JSONObject): Reply {
        val wallet = data.getJSONObject("wallet")
        val key = input.text("idempotency_key")
        val amount = input.text("amount")?.takeIf { it.matches(Regex("\\d+([.,]\\d{1,2})?")) }?.let { amount(it.replace(',', '.')) }
        val name = input.text("beneficiary_name")
        val iban = input.text("iban")?.replace(" ", "")?.uppercase()
        val invalid = Invalid()
            .check(amount != null && amount.signum() > 0, "amount", "Enter an amount greater than zero.")
            .check(name != null, "beneficiary_name", "The beneficiary name field is required.")
            .check(iban != null && validIban(iban), "iban", "Enter a valid IBAN.")
            .check(key != null, "idempotency_key", "The idempotency key field is required.")
        if (invalid.failed) return invalid.reply()
        val done = wallet.optJSONObject("requests") ?: JSONObject().also { wallet.put("requests", it) }
        done.optJSONObject(key!!)?.let { return json(201, it) }
        val currency = wallet.getString("currency")
        val fee = amount(wallet.getString("withdrawal_fee"))
        val balance = amount(wallet.getString("balance"))
        // The requested amount is reserved from the balance; the fee comes out of it.
        val limits = Invalid()
            .check(amount!! <= balance, "amount", "The amount may not be greater than the available balance of $balance $currency.")
            .check(amount > fee, "amount", "The amount must be greater than the $fee $currency withdrawal fee.")
        if (limits.failed) return limits.reply()
        val withdrawal = JSONObject().put("id", nextId("wd")).put("requested_amount", amount.toPlainString()).put("fee", fee.toPlainString())
            .put("transfer_amount", (amount - fee).toPlainString()).put("currency", currency).put("status", "requested").put("created_at", now())
            .put("beneficiary_name", name).put("iban", iban)
        val entry = JSONObject().put("id", nextId("we")).put("type", "withdrawal").put("amount", amount.negate().toPlainString())
            .put("currency", currency).put("description", "Withdrawal ${withdrawal.getString("id")}").put("created_at", now())
        wallet.put("balance", (balance - amount).toPlainString())
            .put("withdrawals", prepend(wallet.getJSONArray("withdrawals"), withdrawal))
            .put("entries", prepend(wallet.getJSONArray("entries"), entry))
        val response = JSONObject().put("message", "Withdrawal of ${amount.toPlainString()} $currency requested.").put("data", withdrawal)
        done.put(key, response)
        return json(201, response)
    }

    private fun validIban(iban: String): Boolean {
        if (!iban.matches(Regex("[A-Z]{2}\\d{2}[A-Z0-9]{11,30}"))) return false
        val digits = (iban.drop(4) + iban.take(4)).map { it.digitToInt(36) }.joinToString("")
        return BigDecimal(digits).remainder(BigDecimal(97)).toInt() == 1
    }

    // Feedback reports ----------------------------------------------------------------------------

    private fun feedback(input: JSONObject): Reply {
        val screenshot = input.optJSONObject("screenshot")
        val image = screenshot?.text("base64")?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
        val clientId = input.text("client_report_id")
        val invalid = Invalid()
            .check(clientId != null, "client_report_id", "The client report id field is required.")
            .check(input.text("surface") != null, "surface", "The surface field is required.")
            .check((input.text("comment")?.length ?: 0) <= 1000, "comment", "The comment may not be greater than 1000 characters.")
            .check(screenshot?.text("mime_type") == "image/jpeg" && image != null && image.size > 3 && image[0] == 0xFF.toByte() && image[1] == 0xD8.toByte(), "screenshot", "The screenshot must be a JPEG image.")
            .check((image?.size ?: 0) <= 8 * 1024 * 1024, "screenshot", "The screenshot may not be larger than 8 MB.")
        if (invalid.failed) return invalid.reply()
        val reports = data.optJSONArray("feedback_reports") ?: JSONArray().also { data.put("feedback_reports", it) }
        val report = reports.objects().firstOrNull { it.getString("client_report_id") == clientId }
            ?: JSONObject().put("id", nextId("fb")).put("client_report_id", clientId).put("surface", input.text("surface"))
                .put("diagnostic", input.text("diagnostic")).put("comment", input.text("comment")).put("app_version", input.text("app_version"))
                .put("screenshot_bytes", image!!.size).put("received_at", now()).also { reports.put(it) }
        return json(201, wrap(JSONObject().put("id", report.getString("id")).put("copied_to_telegram", false)))
    }

    /** What the release host serves: the seed's "release" entry. */
    fun release(): JSONObject = data.getJSONObject("release")

    private companion object {
        val DATE_MARK = Regex("@today([+-]\\d+)?")
        val SENT_REPORT_STATES = setOf("queued", "submitted", "accepted", "filed")
        val READY_REPORT_STATES = setOf("validated", "temporary_failure", "failed_temporary")
    }
}

/*
 * Loads check-in setup, submits guest check-ins and sends document photos to dGost over
 * HttpURLConnection, running every network call on the IO dispatcher. Setup and submit first try
 * the mobile API through SecureMobileChannel. On a 404 they fall back to the legacy web route, and
 * submit also falls back on one kind of 422. Every request borrows the WebView CookieManager's
 * cookies for the Cookie header and the XSRF token, and writes any Set-Cookie headers back
 * afterwards. The private result types keep NotAvailable separate so the public entry points can
 * choose the fallback before mapping to public results.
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

/**
 * Keeps no fields of its own; the only state shared between calls is the process-wide
 * CookieManager, which is read before and written after each request.
 */
class CheckInApi {
    /**
     * Only NotAvailable (a 404 from the mobile endpoint) triggers the legacy HTML page; every
     * other native outcome, failures included, is returned as is without a retry.
     */
    suspend fun loadSetup(): CheckInSetupResult = withContext(Dispatchers.IO) {
        when (val native = loadSetup(CHECK_IN_SETUP_PATH, htmlPage = false)) {
            InternalSetupResult.NotAvailable -> loadSetup(LEGACY_CHECK_IN_PATH, htmlPage = true).public()
            else -> native.public()
        }
    }

    /**
     * When htmlPage is false the encrypted request is prepared before any connection exists; when
     * it is true a plain GET is made and secure stays null. Every exit path closes secure: the
     * early return when open fails, and the finally block.
     */
    private fun loadSetup(path: String, htmlPage: Boolean): InternalSetupResult {
        val secure = if (htmlPage) {
            null
        } else {
            // prepare can fail before any connection is opened, so these branches return directly
            // and have nothing to disconnect.
            try {
                SecureMobileChannel.prepare(path)
            } catch (_: SecureChannelSignInRequired) {
                return InternalSetupResult.SignInRequired
            } catch (error: SecureChannelException) {
                return InternalSetupResult.Failed(
                    error.message ?: "The encrypted dGost connection is unavailable.",
                )
            }
        }
        // open yields null when building the URL or opening the connection throws; the try/finally
        // below is not reached, so secure is closed here.
        val connection = open(path) ?: run {
            secure?.close()
            return InternalSetupResult.Failed("Could not open the dGost connection.")
        }
        return try {
            connection.requestMethod = "GET"
            // applyTo runs after the method, timeouts and headers are already set on the
            // connection.
            configure(connection, path, htmlPage)
            secure?.applyTo(connection)
            // Reading responseCode is what sends the request and waits for the reply.
            when (connection.responseCode) {
                200 -> {
                    // On the HTML route a 200 page whose component is not guests/check-in is
                    // treated as SignInRequired rather than as parsed setup.
                    val root = if (htmlPage) {
                        parseSetupDocument(connection.readBody())
                            .takeIf { it.optString("component") == "guests/check-in" }
                            ?: return InternalSetupResult.SignInRequired
                    } else {
                        // checkNotNull holds because secure is set whenever htmlPage is false.
                        JSONObject(checkNotNull(secure).readText(connection))
                    }
                    // parseSetup throws IllegalArgumentException when no property is listed; the
                    // generic catch below turns it into Failed.
                    InternalSetupResult.Ready(parseSetup(root))
                }
                401, 419 -> InternalSetupResult.SignInRequired
                403 -> InternalSetupResult.AccessDenied
                // NotAvailable is the signal the public loadSetup uses to switch to the legacy
                // page.
                404 -> InternalSetupResult.NotAvailable
                else -> InternalSetupResult.Failed("dGost returned ${connection.responseCode}.")
            }
        } catch (error: SecureChannelException) {
            // This catch sits before the generic one so that the channel's own message reaches the
            // user.
            InternalSetupResult.Failed(
                error.message ?: "dGost's encrypted response could not be verified.",
            )
        } catch (_: Exception) {
            InternalSetupResult.Failed(
                "dGost could not be reached. Check the connection and try again.",
            )
        } finally {
            // Cookies are captured even after errors, so a refreshed session or XSRF cookie is
            // kept for the next call.
            secure?.close()
            captureCookies(connection, path)
            connection.disconnect()
        }
    }

    /**
     * The legacy retry sends the same command, with the same idempotency key, as plain JSON. For
     * example, a 422 saying "The property id field is required." with a non-blank propertyId is
     * retried, while a 422 about a birth date stays ValidationFailed.
     */
    suspend fun submit(command: CheckInCommand): CheckInSubmitResult = withContext(Dispatchers.IO) {
        when (val native = submit(command, CHECK_INS_PATH)) {
            InternalSubmitResult.NotAvailable -> submit(command, LEGACY_CHECK_IN_PATH).public()
            is InternalSubmitResult.ValidationFailed ->
                if (command.propertyId.isNotBlank() &&
                    isEncryptedPropertyHydrationFailure(native.message)
                ) {
                    submit(command, LEGACY_CHECK_IN_PATH).public()
                } else {
                    native.public()
                }
            else -> native.public()
        }
    }

    /**
     * The connection is opened before the encrypted payload is prepared, so the prepare failures
     * below disconnect it themselves; the finally block is only reached once preparation succeeds.
     * There is no legacy fallback for scans.
     */
    suspend fun scanDocument(documentJpeg: ByteArray): DocumentScanResult =
        withContext(Dispatchers.IO) {
        val connection = open(DOCUMENT_SCAN_PATH)
            ?: return@withContext DocumentScanResult.Failed("Could not open the dGost connection.")
        val secure = try {
            SecureMobileChannel.prepare(
                path = DOCUMENT_SCAN_PATH,
                method = "POST",
                plaintext = documentJpeg,
                innerContentType = "image/jpeg",
                innerMetadata = JSONObject().put("consent_accepted", true),
            )
        } catch (_: SecureChannelSignInRequired) {
            connection.disconnect()
            return@withContext DocumentScanResult.SignInRequired
        } catch (error: SecureChannelException) {
            connection.disconnect()
            return@withContext DocumentScanResult.Failed(
                error.message ?: "The encrypted dGost connection is unavailable.",
            )
        }
        try {
            connection.requestMethod = "POST"
            // Redirects are not followed, so a redirect shows up as its own status and ends in the
            // else branch.
            connection.instanceFollowRedirects = false
            configure(connection, DOCUMENT_SCAN_PATH)
            // Raises the 15 s read timeout that configure sets to 95 s; it must come after
            // configure, which would otherwise overwrite it.
            connection.readTimeout = 95_000
            csrfToken()?.let { connection.setRequestProperty("X-XSRF-TOKEN", it) }
            secure.applyTo(connection)
            // Error bodies are also read through secure.readText. When parseError finds no
            // message, or the body is not JSON, the fixed text for that status is used.
            when (connection.responseCode) {
                200 -> DocumentScanResult.Success(
                    parseDocumentScan(JSONObject(secure.readText(connection))),
                )
                401, 419 -> DocumentScanResult.SignInRequired
                403 -> DocumentScanResult.AccessDenied
                422 -> DocumentScanResult.Failed(
                    parseError(secure.readText(connection))
                        ?: "dGost could not recognize the document. Retake the photo or enter it manually.",
                )
                429 -> DocumentScanResult.Failed(
                    "Too many scans were requested. Wait a minute before taking another photo.",
                )
                502, 503 -> DocumentScanResult.Failed(
                    parseError(secure.readText(connection))
                        ?: "dGost's document reader is temporarily unavailable. Enter the fields manually.",
                )
                else -> DocumentScanResult.Failed(
                    parseError(secure.readText(connection))
                        ?: "dGost returned ${connection.responseCode} while reading the document.",
                )
            }
        } catch (error: SecureChannelException) {
            // Keeps the channel's own message; the generic catch below stands in for failures
            // while sending or reading.
            DocumentScanResult.Failed(
                error.message ?: "dGost's encrypted scan response could not be verified.",
            )
        } catch (_: Exception) {
            // Nothing in this method resends the photo; the caller decides whether to scan again.
            DocumentScanResult.Failed(
                "The AI scan response was not received. The photo will not be resent automatically; enter the fields manually or take a new photo.",
            )
        } finally {
            secure.close()
            captureCookies(connection, DOCUMENT_SCAN_PATH)
            connection.disconnect()
        }
    }

    /**
     * The JSON body is built once. Only the mobile path wraps it in the encrypted channel; the
     * legacy path writes it in plain text with a JSON Content-Type.
     */
    private fun submit(command: CheckInCommand, path: String): InternalSubmitResult {
        val body = commandJson(command).toString()
        val secure = if (path == CHECK_INS_PATH) {
            try {
                SecureMobileChannel.prepare(
                    path = path,
                    method = "POST",
                    plaintext = body.toByteArray(StandardCharsets.UTF_8),
                )
            } catch (_: SecureChannelSignInRequired) {
                return InternalSubmitResult.SignInRequired
            } catch (error: SecureChannelException) {
                return InternalSubmitResult.Failed(
                    error.message ?: "The encrypted dGost connection is unavailable.",
                )
            }
        } else {
            null
        }
        // Same cleanup rule as setup: secure must be closed here because the finally block is not
        // reached.
        val connection = open(path) ?: run {
            secure?.close()
            return InternalSubmitResult.Failed("Could not open the dGost connection.")
        }
        return try {
            connection.requestMethod = "POST"
            connection.instanceFollowRedirects = false
            configure(connection, path)
            // The XSRF token is added on both paths, before applyTo or the body write, since
            // headers cannot change once output starts.
            csrfToken()?.let { connection.setRequestProperty("X-XSRF-TOKEN", it) }
            if (secure != null) {
                secure.applyTo(connection)
            } else {
                // doOutput must be set before outputStream is opened, and the body must be fully
                // written before responseCode is read.
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                connection.outputStream.bufferedWriter(StandardCharsets.UTF_8).use { it.write(body) }
            }
            // The success text counts guests; for example, three guests produce "3 guests checked
            // in and added to dGost's guest book."
            when (connection.responseCode) {
                // Redirects are not followed; a redirect after the POST counts as accepted.
                HttpURLConnection.HTTP_MOVED_TEMP,
                HttpURLConnection.HTTP_SEE_OTHER,
                HttpURLConnection.HTTP_OK,
                HttpURLConnection.HTTP_CREATED,
                HttpURLConnection.HTTP_ACCEPTED ->
                    InternalSubmitResult.Success(
                        if (command.guests.size == 1) {
                            "Guest checked in and added to dGost's guest book."
                        } else {
                            "${command.guests.size} guests checked in and added to dGost's guest book."
                        },
                    )
                // 419 has no HttpURLConnection constant and is matched by its number.
                HttpURLConnection.HTTP_UNAUTHORIZED,
                419,
                -> InternalSubmitResult.SignInRequired
                HttpURLConnection.HTTP_FORBIDDEN ->
                    InternalSubmitResult.AccessDenied
                // NotAvailable drives the legacy retry in the public submit.
                HttpURLConnection.HTTP_NOT_FOUND -> InternalSubmitResult.NotAvailable
                // A conflict may mean the guest already exists, so the result is flagged uncertain
                // instead of plainly failed.
                HttpURLConnection.HTTP_CONFLICT -> InternalSubmitResult.Failed(
                    "dGost reported a conflict. Refresh the guest list before retrying; the guest may already be saved.",
                    resultUncertain = true,
                )
                // readBody(secure) decrypts when the channel is in use and otherwise reads the
                // plain stream chosen by status.
                422 -> InternalSubmitResult.ValidationFailed(
                    parseError(connection.readBody(secure))
                        ?: "Check the guest details and try again.",
                )
                else -> InternalSubmitResult.Failed(
                    parseError(connection.readBody(secure))
                        ?: "dGost returned ${connection.responseCode}.",
                )
            }
        } catch (error: SecureChannelException) {
            // Once the request may have been sent, any failure leaves the server state unknown, so
            // both catches set resultUncertain.
            InternalSubmitResult.Failed(
                message = error.message ?: "dGost's encrypted response could not be verified.",
                resultUncertain = true,
            )
        } catch (error: Exception) {
            InternalSubmitResult.Failed(
                message = "The result is uncertain. Open the guest book to check before submitting again.",
                resultUncertain = true,
            )
        } finally {
            secure?.close()
            captureCookies(connection, path)
            connection.disconnect()
        }
    }

    /**
     * Accepts the fields under data, under props (the HTML page's projection), or at the root, in
     * that order of preference. Entries that are not objects are skipped. Optional text falls back
     * to defaults, for example displayName "Guest" and reportState "draft".
     */
    internal fun parseSetup(root: JSONObject): CheckInSetup {
        // For example, {"props":{"properties":[...]}} from the legacy page resolves to the props
        // object.
        val data = root.optJSONObject("data") ?: root.optJSONObject("props") ?: root
        val propertyArray = data.optJSONArray("properties")
        val properties = buildList {
            if (propertyArray != null) {
                for (index in 0 until propertyArray.length()) {
                    propertyArray.optJSONObject(index)?.let {
                        add(
                            CheckInProperty(
                                id = it.requiredText("id"),
                                name = it.requiredText("name"),
                            ),
                        )
                    }
                }
            }
        }
        // An empty list throws IllegalArgumentException, which the setup caller turns into Failed.
        require(properties.isNotEmpty()) { "dGost returned no properties available for check-in." }
        val reservationId = data.text("reservationId")
        val recentArray = data.optJSONArray("recent")
        val recent = buildList {
            if (recentArray != null) {
                for (index in 0 until recentArray.length()) {
                    recentArray.optJSONObject(index)?.let {
                        add(
                            CheckedInGuest(
                                id = it.requiredText("id"),
                                bookReference = it.text("book_reference") ?: "",
                                displayName = it.text("display_name") ?: "Guest",
                                arrivalDate = it.requiredText("arrival_date"),
                                departureDate = it.requiredText("departure_date"),
                                reportState = it.text("report_state") ?: "draft",
                            ),
                        )
                    }
                }
            }
        }
        // document_scan and vila_elasan may be missing; the == true checks below turn a null
        // object or a missing flag into false.
        val documentScan = data.optJSONObject("document_scan")
        val vilaElasan = data.optJSONObject("integrations")
            ?.optJSONObject("vila_elasan")
        return CheckInSetup(
            properties = properties,
            reservationId = reservationId,
            recentGuests = recent,
            documentScanAvailable = documentScan?.optBoolean("available") == true,
            documentScanModel = documentScan?.text("model"),
            vilaElasanSyncAvailable = vilaElasan?.optBoolean("available") == true,
            vilaElasanSyncDefault =
                vilaElasan?.optBoolean("enabled_by_default") == true,
        )
    }

    /**
     * Turns a scan response into review drafts. The confidence is kept only for a single identity:
     * that entry's value, else data's. For example, one identity with no confidence and a data
     * confidence of 0.82 gives 0.82; neither present gives NaN and then null.
     */
    internal fun parseDocumentScan(root: JSONObject): DocumentScanPrefill {
        // getJSONObject throws JSONException when data is missing; the scan caller reports that
        // through its generic catch.
        val data = root.getJSONObject("data")
        // requires_review defaults to true when absent; only an explicit false is rejected.
        require(data.optBoolean("requires_review", true)) {
            "dGost returned a document result that does not require review."
        }
        // When the identities array is absent, data itself is the single identity. A present array
        // that is empty or holds no objects yields an empty list and fails the check below.
        val identityJson = data.optJSONArray("identities")?.let { identities ->
            buildList<JSONObject> {
                for (index in 0 until identities.length()) {
                    identities.optJSONObject(index)?.let { add(it) }
                }
            }
        } ?: listOf(data)
        require(identityJson.isNotEmpty()) {
            "dGost returned no document identities."
        }
        return DocumentScanPrefill(
            guestDrafts = identityJson.map { json ->
                val identity = json.optJSONObject("identity") ?: json
                identity.toCheckInGuestDraft(
                    // The suggestion marker may sit on the entry or on its nested identity.
                    sexNeedsConfirmation =
                        json.text("sex_source") == "suggested" ||
                            identity.text("sex_source") == "suggested",
                )
            },
            averageConfidence = if (identityJson.size == 1) {
                identityJson.first().optDouble("confidence", data.optDouble("confidence"))
                    .takeIf { !it.isNaN() }
            } else {
                null
            },
            warnings = buildList {
                // Warnings from data come first, then each identity's in order; distinct keeps the
                // first occurrence of each duplicate.
                addAll(data.optJSONArray("warnings").strings())
                identityJson.forEach { addAll(it.optJSONArray("warnings").strings()) }
            }.distinct(),
            model = root.optJSONObject("meta")?.text("model"),
        )
    }

    /**
     * Missing fields become empty strings, the document type defaults to passport, and the
     * citizenship code is upper-cased.
     */
    private fun JSONObject.toCheckInGuestDraft(
        sexNeedsConfirmation: Boolean = false,
    ): CheckInGuestDraft = CheckInGuestDraft(
        givenName = text("given_name").orEmpty(),
        familyName = text("family_name").orEmpty(),
        birthDate = text("birth_date").orEmpty(),
        sex = normalizeDocumentSex(text("sex")),
        documentType = text("document_type") ?: "passport",
        documentNumber = text("document_number").orEmpty(),
        citizenshipCode = text("citizenship_code").orEmpty().uppercase(),
        sexNeedsConfirmation = sexNeedsConfirmation,
    )

    /**
     * Input is trimmed and upper-cased first, so " female " gives "F", and "moški" becomes "MOŠKI"
     * and gives "M". Anything else, null included, gives "".
     */
    private fun normalizeDocumentSex(value: String?): String =
        when (value.orEmpty().trim().uppercase()) {
            "M", "MOSKI", "MOŠKI", "MALE" -> "M"
            "F", "ZENSKI", "ŽENSKI", "FEMALE" -> "F"
            else -> ""
        }

    /**
     * For a page holding data-page="{&quot;component&quot;:...}", the text between the quotes is
     * taken, its entities are decoded, and it is parsed as JSON.
     */
    internal fun parseSetupDocument(body: String): JSONObject {
        // A plain JSON body is used as-is; otherwise the page's data-page attribute is decoded.
        val trimmed = body.trimStart()
        if (trimmed.startsWith("{")) return JSONObject(trimmed)
        // The marker is searched in the untrimmed body; whitespace after the '=' is skipped below.
        val markerIndex = body.indexOf("data-page=")
        require(markerIndex >= 0) { "dGost returned no check-in projection." }
        val start = (markerIndex + "data-page=".length until body.length)
            .firstOrNull { !body[it].isWhitespace() }
            ?: error("dGost returned an incomplete check-in projection.")
        val quote = body[start]
        require(quote == '"' || quote == '\'') { "dGost returned an invalid check-in projection." }
        // The closing quote is the next quote of the same kind, which relies on quotes inside the
        // value being entity-encoded.
        val end = body.indexOf(quote, start + 1)
        // This rejects a missing closing quote (indexOf returns -1) as well as an empty value.
        require(end > start + 1) { "dGost returned an incomplete check-in projection." }
        val encoded = body.substring(start + 1, end)
        return JSONObject(encoded.decodeHtmlAttribute())
    }

    /**
     * Names are trimmed. Blank optional fields become JSON null, a null reservationId is sent as
     * null, and residence_country_code is always null. For example, a citizenship of " si " is
     * sent as "SI" and "  " as null. sync_targets appears only when syncToVilaElasan is set.
     */
    internal fun commandJson(command: CheckInCommand): JSONObject = JSONObject()
        .put("property_id", command.propertyId)
        .put("reservation_id", command.reservationId ?: JSONObject.NULL)
        .put("idempotency_key", command.idempotencyKey)
        .put("arrival_date", command.arrivalDate)
        .put("departure_date", command.departureDate)
        .apply {
            if (command.syncToVilaElasan) {
                put("sync_targets", JSONArray().put("vila_elasan"))
            }
        }
        .put(
            "guests",
            JSONArray().apply {
                command.guests.forEach { guest ->
                    put(
                        JSONObject()
                            .put("given_name", guest.givenName.trim())
                            .put("family_name", guest.familyName.trim())
                            .put("birth_date", guest.birthDate.ifBlank { JSONObject.NULL })
                            .put("sex", guest.sex.ifBlank { JSONObject.NULL })
                            .put(
                                "document_type",
                                guest.documentType.ifBlank { JSONObject.NULL },
                            )
                            .put(
                                "document_number",
                                guest.documentNumber.trim().ifBlank { JSONObject.NULL },
                            )
                            .put(
                                "citizenship_code",
                                guest.citizenshipCode.trim().uppercase().ifBlank { JSONObject.NULL },
                            )
                            .put("residence_country_code", JSONObject.NULL),
                    )
                }
            },
        )

    /**
     * runCatching turns a malformed URL or a failed openConnection into null, which every caller
     * reports as a failure.
     */
    private fun open(path: String): HttpURLConnection? =
        runCatching {
            URL(PortalNavigation.urlFor(path)).openConnection() as HttpURLConnection
        }.getOrNull()

    /**
     * Sets an 8 s connect and 15 s read timeout and disables caches. htmlPage switches Accept to
     * HTML and drops X-Requested-With. Cookies for the base URL are copied from the WebView store
     * when present.
     */
    private fun configure(
        connection: HttpURLConnection,
        path: String,
        htmlPage: Boolean = false,
    ) {
        connection.connectTimeout = 8_000
        connection.readTimeout = 15_000
        connection.useCaches = false
        connection.setRequestProperty(
            "Accept",
            if (htmlPage) "text/html,application/xhtml+xml" else "application/json",
        )
        if (!htmlPage) connection.setRequestProperty("X-Requested-With", "XMLHttpRequest")
        connection.setRequestProperty("X-dGost-Client", BuildConfig.VERSION_NAME)
        connection.setRequestProperty("Cache-Control", "no-cache")
        connection.setRequestProperty("Origin", PortalNavigation.baseUrl)
        connection.setRequestProperty("Referer", PortalNavigation.urlFor(path))
        CookieManager.getInstance()
            .getCookie(PortalNavigation.baseUrl)
            ?.takeIf { it.isNotBlank() }
            ?.let { connection.setRequestProperty("Cookie", it) }
    }

    /**
     * For a cookie string "a=1; XSRF-TOKEN=abc%3D" this returns "abc=". substringAfter splits at
     * the first '=', so any '=' inside the value is kept.
     */
    private fun csrfToken(): String? {
        val encoded = CookieManager.getInstance()
            .getCookie(PortalNavigation.baseUrl)
            ?.split(';')
            ?.map(String::trim)
            ?.firstOrNull { it.startsWith("XSRF-TOKEN=") }
            ?.substringAfter('=')
            ?: return null
        return URLDecoder.decode(encoded, StandardCharsets.UTF_8.name())
    }

    /**
     * Header names are matched case-insensitively; the status-line entry, whose key is null, never
     * matches. flush writes the store to disk so the cookies outlive the process.
     */
    private fun captureCookies(connection: HttpURLConnection, path: String) {
        connection.headerFields
            .filterKeys { it.equals("Set-Cookie", ignoreCase = true) }
            .values
            .flatten()
            .forEach { cookie ->
                CookieManager.getInstance().setCookie(PortalNavigation.urlFor(path), cookie)
            }
        CookieManager.getInstance().flush()
    }

    private fun HttpURLConnection.readBody(): String {
        // Statuses outside 200..399 are read from errorStream, which may be null; that case gives
        // "".
        val stream = if (responseCode in 200..399) inputStream else errorStream
        return stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
    }

    /**
     * Uses the decrypted text when a secure request exists and falls back to the plain body
     * otherwise.
     */
    private fun HttpURLConnection.readBody(secure: PreparedSecureRequest?): String =
        secure?.readText(this) ?: readBody()

    /**
     * Returns the first non-blank message from the errors object, in the order keys() yields them,
     * else message. For example, {"errors":{"birth_date":["Invalid date."]}} gives "Invalid
     * date.". A body that is not JSON gives null.
     */
    private fun parseError(body: String): String? = runCatching {
        val root = JSONObject(body)
        root.optJSONObject("errors")?.keys()?.asSequence()?.firstNotNullOfOrNull { key ->
            when (val value = root.optJSONObject("errors")?.opt(key)) {
                is JSONArray -> (0 until value.length()).asSequence()
                    .map { value.optString(it) }
                    .firstOrNull { it.isNotBlank() }
                is String -> value.takeIf(String::isNotBlank)
                else -> null
            }
        } ?: root.text("message")
    }.getOrNull()

    /**
     * NotAvailable is kept apart from Failed so loadSetup can fall back; public() only turns it
     * into a failure message after that choice is made.
     */
    private sealed interface InternalSetupResult {
        data class Ready(val setup: CheckInSetup) : InternalSetupResult
        data object SignInRequired : InternalSetupResult
        data object AccessDenied : InternalSetupResult
        data object NotAvailable : InternalSetupResult
        data class Failed(val message: String) : InternalSetupResult

        fun public(): CheckInSetupResult = when (this) {
            is Ready -> CheckInSetupResult.Ready(setup)
            SignInRequired -> CheckInSetupResult.SignInRequired
            AccessDenied -> CheckInSetupResult.AccessDenied
            NotAvailable -> CheckInSetupResult.Failed("dGost has not enabled native check-in yet.")
            is Failed -> CheckInSetupResult.Failed(message)
        }
    }

    /**
     * Failed carries resultUncertain through to the public result so the caller can tell "not
     * saved" from "maybe saved".
     */
    private sealed interface InternalSubmitResult {
        data class Success(val message: String) : InternalSubmitResult
        data class ValidationFailed(val message: String) : InternalSubmitResult
        data object SignInRequired : InternalSubmitResult
        data object AccessDenied : InternalSubmitResult
        data object NotAvailable : InternalSubmitResult
        data class Failed(val message: String, val resultUncertain: Boolean = false) : InternalSubmitResult

        fun public(): CheckInSubmitResult = when (this) {
            is Success -> CheckInSubmitResult.Success(message)
            is ValidationFailed -> CheckInSubmitResult.ValidationFailed(message)
            SignInRequired -> CheckInSubmitResult.SignInRequired
            AccessDenied -> CheckInSubmitResult.AccessDenied
            NotAvailable -> CheckInSubmitResult.Failed(
                "dGost has not enabled native check-in yet.",
            )
            is Failed -> CheckInSubmitResult.Failed(message, resultUncertain)
        }
    }

    /**
     * The legacy path serves both the setup HTML page and the plain-JSON submit.
     */
    private companion object {
        const val CHECK_IN_SETUP_PATH = "/api/v1/mobile/check-in/setup"
        const val CHECK_INS_PATH = "/api/v1/mobile/check-ins"
        const val DOCUMENT_SCAN_PATH = "/api/v1/mobile/document-scan"
        const val LEGACY_CHECK_IN_PATH = "/guests/check-in"
    }
}

/**
 * A 422 that names the property as missing, e.g. "The property id field is required.", means the
 * encrypted body's property never reached the validator.
 */
internal fun isEncryptedPropertyHydrationFailure(message: String): Boolean =
    message.contains("property", ignoreCase = true) && message.contains("required", ignoreCase = true)

/**
 * Decodes the entities an HTML attribute value may carry: &quot;, &#039;, &#x27;, &amp;, &lt;,
 * &gt; and &apos;. Unknown entities are left as written.
 */
internal fun String.decodeHtmlAttribute(): String =
    Regex("&(#[0-9]+|#[xX][0-9a-fA-F]+|quot|apos|amp|lt|gt);").replace(this) { match ->
        when (val entity = match.groupValues[1]) {
            "quot" -> "\""
            "apos" -> "'"
            "amp" -> "&"
            "lt" -> "<"
            "gt" -> ">"
            else -> entity.drop(1).let { number ->
                val code = if (number.startsWith("x", ignoreCase = true)) {
                    // For "&#x27;" the entity is "#x27"; dropping '#' and then 'x' leaves "27",
                    // which is 39 in base 16 and becomes an apostrophe.
                    number.drop(1).toIntOrNull(16)
                } else {
                    // Digits too long for an Int give null here, so the entity is left as written.
                    number.toIntOrNull()
                }
                // Numbers that are not valid code points, such as 1114112, keep the original
                // entity text.
                code?.takeIf(Character::isValidCodePoint)
                    ?.let { String(Character.toChars(it)) }
                    ?: match.value
            }
        }
    }

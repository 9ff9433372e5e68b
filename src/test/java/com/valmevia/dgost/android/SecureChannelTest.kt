/*
 * Robolectric tests drive SecureMobileChannel and the app's API classes against the local Stay
 * server that StayStandInRule starts. They check that sealed requests are accepted, that each
 * response is tied to its request, and that the device credential in the dgost_secure_channel
 * preferences is stored, reused and renewed. They also check that the app falls back to older web
 * routes when the mobile endpoints answer 404. The exchange helper sends one request by hand and
 * keeps the raw answer in Recorded, so a test can feed that answer back to
 * PreparedSecureRequest.readText in altered form. JUnit applies the rule around @Before, so the
 * server is seeded and signed in before initialize runs.
 */
package com.valmevia.dgost.android

import android.content.Context
import android.webkit.CookieManager
import com.valmevia.dgost.android.stubs.StayStandIn
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyStore
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The secure channel's rules, through the app's own channel and API classes against the Stay stand-in: what the
 * server accepts, what the app refuses, registration, device resets and the legacy routes used on 404.
 */
@RunWith(RobolectricTestRunner::class)
class SecureChannelTest {
    /**
     * The server is reseeded and signed in again before each test, so no test sees another's
     * changes.
     */
    @get:Rule val stay = StayStandInRule()

    /**
     * The preferences are read fresh on each access; the tests read the device_id,
     * installation_id, key_version and wrapped_key entries here to follow the channel's state.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("dgost_secure_channel", Context.MODE_PRIVATE)

    /**
     * The channel is bound to the Robolectric application before any test prepares a request.
     */
    @Before fun initialize() = SecureMobileChannel.initialize(RuntimeEnvironment.getApplication())

    @Test fun serverAcceptsWhatPrepareSealsAndRefusesItOnAnotherPath() = runBlocking {
        // Query string in the signed path, an encrypted JSON body, and a JPEG body with inner metadata.
        assertTrue(StayMobileApi().load(WorkspaceDestination.Reservations) is MobileLoadResult.Ready)
        // The spaces around the comment travel inside the encrypted body; only the server's reply
        // is checked.
        assertEquals(MobileCommandResult.Success("Comment added.", "ok"), ServiceTasksApi().comment("task-6001", " Towels restocked "))
        val scan = CheckInApi().scanDocument(byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE0.toByte(), 0, 0x10))
        // The scan should return exactly one guest draft, filled from the server's document data.
        assertEquals("HORVAT", (scan as DocumentScanResult.Success).prefill.guestDrafts.single().familyName)

        // The proof binds the path: a request sealed for one endpoint is refused on another, in plain text.
        val (prepared, reply) = exchange(BOOTSTRAP, sendTo = "/api/v1/mobile/wallet")
        // exchange seals the request for BOOTSTRAP but connects to the wallet path.
        assertEquals(400, reply.responseCode)
        assertEquals("MOBILE_PROOF_INVALID", JSONObject(prepared.readText(reply)).getJSONObject("error").getString("code"))
        prepared.close()
    }

    @Test fun responseMustEchoTheRequestAndBeFresh() {
        val (prepared, reply) = exchange(BOOTSTRAP)
        // A genuine reply decrypts to JSON whose data object holds a workspace.
        assertTrue(JSONObject(prepared.readText(reply)).getJSONObject("data").has("workspace"))
        // 601 seconds in the past counts as stale here.
        val stale = System.currentTimeMillis() / 1_000L - 601
        // Each forgery changes one header of a genuine reply; both get the same message, so a
        // caller can't tell which check failed.
        for (forged in listOf(reply.forged("X-dGost-Request-Id", UUID.randomUUID().toString()), reply.forged("X-dGost-Timestamp", "$stale"))) {
            val error = assertThrows(SecureChannelException::class.java) { prepared.readText(forged) }
            assertEquals("Stay returned an encrypted response for a different request or device.", error.message)
        }
        prepared.close()
    }

    @Test fun alteredResponseIsNotVerified() {
        val (prepared, reply) = exchange(BOOTSTRAP)
        // The lowest bit of the middle byte of a copy is flipped, so the original reply stays
        // intact for the status case.
        val flipped = reply.body.copyOf().also { it[it.size / 2] = (it[it.size / 2].toInt() xor 1).toByte() }
        // The body and the status are both covered by the GCM tag.
        for (forged in listOf(Recorded(reply.responseCode, reply.headers, flipped), Recorded(201, reply.headers, reply.body))) {
            val error = assertThrows(SecureChannelException::class.java) { prepared.readText(forged) }
            assertEquals("Stay's encrypted response could not be verified.", error.message)
        }
        prepared.close()
    }

    @Test fun registrationIsStoredReusedAndRenewedForTheSameInstallationAfterReset() = runBlocking {
        assertTrue(WorkspaceApi().load() is CompanyWorkspaceResult.Ready)
        // The first load registers the device and stores a device id, an installation id and key
        // version 1.
        val deviceId = prefs.getString("device_id", null)
        assertNotNull(deviceId)
        val installationId = prefs.getString("installation_id", null)
        assertEquals(1, prefs.getInt("key_version", 0))
        // A stored credential is reused: the stand-in raises the key version on every registration.
        assertTrue(WorkspaceApi().load() is CompanyWorkspaceResult.Ready)
        assertEquals(1, prefs.getInt("key_version", 0))

        SecureMobileChannel.resetForAccountChange()
        assertFalse(prefs.contains("device_id") || prefs.contains("key_version") || prefs.contains("wrapped_key"))
        assertEquals(installationId, prefs.getString("installation_id", null))
        assertTrue(WorkspaceApi().load() is CompanyWorkspaceResult.Ready)
        // The kept installation id gets the same device id back, now at key version 2.
        assertEquals(deviceId, prefs.getString("device_id", null))
        assertEquals(2, prefs.getInt("key_version", 0))

        // A keystore that lost the RSA key (restored app data) can't unwrap the stored key: the device registers again.
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("dgost_stay_channel_rsa_v1")
        // The stored key can no longer be unwrapped, so this load registers a third time and
        // reaches version 3.
        assertTrue(WorkspaceApi().load() is CompanyWorkspaceResult.Ready)
        assertEquals(3, prefs.getInt("key_version", 0))
    }

    @Test fun registrationRefusedForSessionOrXsrfAsksForSignIn() = runBlocking {
        // 419: the session is there but the XSRF token no longer matches it.
        CookieManager.getInstance().setCookie(PortalNavigation.baseUrl, "XSRF-TOKEN=stale")
        assertEquals(CompanyWorkspaceResult.SignInRequired, WorkspaceApi().load())
        // 401: no session at all.
        CookieManager.getInstance().removeAllCookies(null)
        assertEquals(CompanyWorkspaceResult.SignInRequired, WorkspaceApi().load())
        // Neither refusal leaves a device id behind.
        assertFalse(prefs.contains("device_id"))
    }

    @Test fun deviceResetCodesDropTheCredentialSoTheNextCallRegistersAgain() = runBlocking {
        val api = ServiceTasksApi()
        // The first load registers the device.
        assertTrue(api.load() is ServiceTasksResult.Ready)

        // MOBILE_DEVICE_NOT_AVAILABLE: the server does not know this device.
        prefs.edit().putString("device_id", "dev-unknown").commit()
        // The call that meets the reset code fails with 410 and drops the device id; only the next
        // call registers again.
        assertEquals(ServiceTasksResult.Failed("Stay returned 410."), api.load())
        assertFalse(prefs.contains("device_id"))
        assertTrue(api.load() is ServiceTasksResult.Ready)

        // MOBILE_DEVICE_KEY_STALE: the device registered again, and an older key is still stored.
        val oldKey = prefs.getString("wrapped_key", null)
        val oldVersion = prefs.getInt("key_version", 0)
        SecureMobileChannel.resetForAccountChange()
        // The new registration raises the server's key version, so the saved pair is now one
        // version behind.
        assertTrue(api.load() is ServiceTasksResult.Ready)
        // commit() writes at once, so the next load reads the older key and version.
        prefs.edit().putString("wrapped_key", oldKey).putInt("key_version", oldVersion).commit()
        assertEquals(ServiceTasksResult.Failed("Stay returned 410."), api.load())
        assertFalse(prefs.contains("device_id"))
        assertTrue(api.load() is ServiceTasksResult.Ready)
    }

    @Test fun checkInUsesTheLegacyPageAndFormOn404() = runBlocking {
        // The server answers 404 on both mobile check-in routes.
        StayStandIn.withoutPaths("/api/v1/mobile/check-in/setup", "/api/v1/mobile/check-ins")
        // The page's data-page attribute is entity-encoded JSON.
        val setup = (CheckInApi().loadSetup() as CheckInSetupResult.Ready).setup
        assertEquals(listOf("prop-lipa", "prop-garden"), setup.properties.map { it.id })
        val guest = CheckInGuestDraft("Ana", "Novak", "1990-04-02", "F", "passport", "PA123456", "si")
        // Dates come from the real clock so the stay is current for the server.
        val today = LocalDate.now()
        val command = CheckInCommand("prop-lipa", null, UUID.randomUUID().toString(), "$today", "${today.plusDays(2)}", listOf(guest), false)
        assertEquals(CheckInSubmitResult.Success("Guest checked in and added to dGost's guest book."), CheckInApi().submit(command))

        // With the mobile route and the legacy form both gone, setup fails with the not-enabled
        // message.
        StayStandIn.withoutPaths("/api/v1/mobile/check-in/setup", "/guests/check-in")
        assertEquals(CheckInSetupResult.Failed("dGost has not enabled native check-in yet."), CheckInApi().loadSetup())
    }

    @Test fun walletUsesTheInertiaRoutesOn404() = runBlocking {
        StayStandIn.withoutPaths("/api/v1/mobile/wallet", "/api/v1/mobile/wallet/withdrawals")
        val wallet = (WalletApi().load() as WalletLoadResult.Ready).snapshot
        // 24560 cents, the seeded balance, is read from the legacy page.
        assertEquals(24560L, wallet.balanceCents)
        val result = WalletApi().requestWithdrawal("20.00", wallet.beneficiaryName, wallet.iban, UUID.randomUUID().toString())
        assertTrue(result is WalletWithdrawalResult.Success)
        // The balance drops by the 2000-cent amount, matching what WalletTest sees on screen.
        assertEquals(24560L - 2000, (WalletApi().load() as WalletLoadResult.Ready).snapshot.balanceCents)

        StayStandIn.withoutPaths("/api/v1/mobile/wallet", "/wallet")
        // Without the mobile route and the /wallet page, loading fails with the not-enabled
        // message.
        assertEquals(WalletLoadResult.Failed("Stay has not enabled the wallet connection yet."), WalletApi().load())
    }

    @Test fun calendarFallsBackToUpcomingReservationsOn404() = runBlocking {
        // Only the calendar route is removed, so the fallback list comes from the reservation
        // data.
        StayStandIn.withoutPaths("/api/v1/mobile/calendar")
        val calendar = (StayMobileApi().load(WorkspaceDestination.Calendar) as MobileLoadResult.Ready).snapshot
        assertEquals("Upcoming reservations", calendar.heading)
        assertTrue(calendar.items.isNotEmpty())
    }

    /** Sends one secure GET sealed for [path] (to [sendTo]) and records the answer for replays. */
    private fun exchange(path: String, sendTo: String = path): Pair<PreparedSecureRequest, Recorded> {
        val prepared = SecureMobileChannel.prepare(path)
        val connection = URL(PortalNavigation.urlFor(sendTo)).openConnection() as HttpURLConnection
        try {
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(PortalNavigation.baseUrl))
            prepared.applyTo(connection)
            val status = connection.responseCode
            // HttpURLConnection lists the status line under a null key, so that key is dropped and
            // only the first value of each header is kept.
            val headers = connection.headerFields.filterKeys { it != null }.mapValues { it.value.first() }
            // Error statuses carry their body in errorStream; inputStream throws for 4xx and 5xx
            // codes.
            val body = (if (status in 200..399) connection.inputStream else connection.errorStream).use { it.readBytes() }
            return prepared to Recorded(status, headers, body)
        } finally {
            // The body has already been read, so disconnecting doesn't affect later replays of the
            // recorded answer.
            connection.disconnect()
        }
    }

    /** A recorded answer, replayed to PreparedSecureRequest as a connection; [forged] replaces one header. */
    private class Recorded(private val status: Int, val headers: Map<String, String>, val body: ByteArray) :
        HttpURLConnection(URL(PortalNavigation.baseUrl)) {
        /**
         * Names compare case-insensitively, so the old header is removed in any spelling before
         * the new value goes in.
         */
        fun forged(name: String, value: String) =
            Recorded(status, headers.filterKeys { !it.equals(name, ignoreCase = true) } + (name to value), body)
        override fun getResponseCode() = status
        /**
         * Like real HTTP headers, lookup ignores case, and a null name matches no key.
         */
        override fun getHeaderField(name: String?): String? = headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
        override fun getContentType(): String? = getHeaderField("Content-Type")
        /**
         * Both streams return the same body, so readText can read it whatever the status.
         */
        override fun getInputStream(): InputStream = ByteArrayInputStream(body)
        override fun getErrorStream(): InputStream = ByteArrayInputStream(body)
        /**
         * There is no network, so connect and disconnect do nothing.
         */
        override fun connect() = Unit
        override fun disconnect() = Unit
        override fun usingProxy() = false
    }

    private companion object {
        /**
         * The endpoint most tests seal for; its reply carries the workspace data.
         */
        const val BOOTSTRAP = "/api/v1/mobile/bootstrap"
    }
}

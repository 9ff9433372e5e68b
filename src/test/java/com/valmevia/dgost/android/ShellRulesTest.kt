/*
 * Plain unit tests fix the rules behind the app shell. They decide when an update counts as newer
 * and where its download may come from. They also set which workspace actions survive a set of
 * enabled modules, how a window width in dp picks a size class, and which URLs count as the portal
 * and which of its paths map to a destination.
 */
package com.valmevia.dgost.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the app shell rests on: update policy, module filtering, window classes and trusted URLs. */
class ShellRulesTest {
    @Test
    fun updatePolicyComparesCodesFirstThenNamesAndTrustsOnlyTheReleaseFolders() {
        // Codes 67 to 68 decide that the update is newer.
        assertTrue(AppUpdatePolicy.isNewer("0.2.42", 67, "0.2.43", 68))
        // A positive code that differs decides even against the names.
        assertFalse(AppUpdatePolicy.isNewer("0.2.42", 67, "9.0.0", 66))
        // Equal or missing codes fall back to the dotted names, numerically and without a "v".
        assertTrue(AppUpdatePolicy.isNewer("1.9", 67, "v1.10", 67))
        // A code of 0 counts as missing, and v1.2 is not taken as newer than 1.2.0.
        assertFalse(AppUpdatePolicy.isNewer("1.2.0", 67, "v1.2", 0))

        // Downloads are trusted only over https and only under /android/ on primary.example or
        // /app/ on mirror.example.
        assertTrue(AppUpdatePolicy.isTrustedDownload("https://primary.example/android/dgost-0.2.43.apk"))
        assertTrue(AppUpdatePolicy.isTrustedDownload("https://mirror.example/app/dgost-0.2.43.apk"))
        assertFalse(AppUpdatePolicy.isTrustedDownload("http://primary.example/android/dgost-0.2.43.apk"))
        // The folder is checked per host: /app/ is not accepted on primary.example.
        assertFalse(AppUpdatePolicy.isTrustedDownload("https://primary.example/app/dgost-0.2.43.apk"))
        // The portal host is not a download host.
        assertFalse(AppUpdatePolicy.isTrustedDownload("https://portal.example/android/dgost-0.2.43.apk"))
        // Text that isn't a URL is refused rather than thrown.
        assertFalse(AppUpdatePolicy.isTrustedDownload("not a url"))
    }

    @Test
    fun moduleActionsFollowTheEnabledModules() {
        // Without a known module set nothing is filtered, in the destination's own order.
        assertEquals(
            listOf(WorkspaceActions.submissions, WorkspaceActions.checkIn, WorkspaceActions.guestBook, WorkspaceActions.monthlyAjpes),
            WorkspaceActions.forDestination(WorkspaceDestination.CheckIn),
        )
        // An empty enabled set is not the same as no set: every gated check-in action is dropped.
        assertEquals(emptyList<WorkspaceAction>(), WorkspaceActions.forDestination(WorkspaceDestination.CheckIn, emptySet()))
        // A set without fiscalization_si removes fiscal operations.
        assertFalse(WorkspaceActions.fiscalOperations in WorkspaceActions.forDestination(WorkspaceDestination.Invoices, setOf("wallet")))
        assertTrue(WorkspaceActions.fiscalOperations in WorkspaceActions.forDestination(WorkspaceDestination.Invoices, setOf("fiscalization_si")))
        // Ungated actions stay whatever the set holds.
        assertEquals(listOf(WorkspaceActions.wallet), WorkspaceActions.forDestination(WorkspaceDestination.Wallet, emptySet()))
    }

    @Test
    fun windowWidthsFallIntoThreeClasses() {
        // The limits are 600 and 840: 599 is compact, 600 to 839 medium, and 840 or more expanded.
        assertEquals(AppWindowSize.Compact, classifyWindowWidth(599))
        assertEquals(AppWindowSize.Medium, classifyWindowWidth(600))
        assertEquals(AppWindowSize.Medium, classifyWindowWidth(839))
        assertEquals(AppWindowSize.Expanded, classifyWindowWidth(840))
        assertFalse(AppWindowSize.Compact.isTablet)
        // Medium counts as a tablet but keeps the narrow navigation.
        assertTrue(AppWindowSize.Medium.isTablet && !AppWindowSize.Medium.hasWideNavigation)
        assertTrue(AppWindowSize.Expanded.hasWideNavigation)
    }

    @Test
    fun onlyThePortalIsTrustedAndItsPathsMapToDestinations() {
        assertTrue(PortalNavigation.isTrusted("https://portal.example/finance/create"))
        // The host match ignores case.
        assertTrue(PortalNavigation.isTrusted("https://PORTAL.example"))
        assertFalse(PortalNavigation.isTrusted("http://portal.example/finance"))
        // A host that only starts with the portal's name is refused.
        assertFalse(PortalNavigation.isTrusted("https://portal.example.elsewhere.example/"))
        assertFalse(PortalNavigation.isTrusted("javascript:alert(1)"))

        fun destinationOf(url: String) = WorkspaceDestination.entries.firstOrNull { it.matches(url) }
        // The /pricelist path belongs to Calendar, and the query is ignored.
        assertEquals(WorkspaceDestination.Calendar, destinationOf("https://portal.example/pricelist/2024?x=1"))
        assertEquals(WorkspaceDestination.CheckIn, destinationOf("https://portal.example/guests/check-in"))
        assertEquals(WorkspaceDestination.Messages, destinationOf("https://portal.example/crm/"))
        // A path that only shares its start with a destination's path maps to none.
        assertNull(destinationOf("https://portal.example/guestsbook"))
        // The bare root maps to no destination.
        assertNull(destinationOf("https://portal.example/"))
    }
}

/*
 * Defines fixed navigation actions for each workspace destination and returns them filtered by a
 * set of enabled module keys. forDestination picks an ordered list for the destination, then drops
 * any action whose required module is missing from the given set. Passing null skips filtering, so
 * every listed action is returned, and actions without a required module are always kept. The when
 * has no else branch, so a new WorkspaceDestination value will not compile until it gets its own
 * case here.
 */
package com.valmevia.dgost.android

object WorkspaceActions {

    val calendar = WorkspaceAction("Open calendar", "/calendar?view=google", WorkspaceDestination.Calendar)
    val occupancy = WorkspaceAction("Occupancy & rates", "/calendar?view=grid&rates=1", WorkspaceDestination.Calendar)

    val reservations = WorkspaceAction("Reservations", "/reservations", WorkspaceDestination.Reservations)
    val guestServicesPreview = WorkspaceAction("Guest services preview", "/settings/organization/guest-preview", WorkspaceDestination.Reservations)

    val service = WorkspaceAction("Staff task board", "/service-operations", WorkspaceDestination.Service)

    /**
     * All four check-in actions require guest_reporting_si, so they disappear together when a
     * non-null set lacks that key.
     */
    val checkIn = WorkspaceAction("Enter check-in", "/guests/check-in", WorkspaceDestination.CheckIn, requiredModule = "guest_reporting_si")
    val submissions = WorkspaceAction("Review guest forms", "/guests/submissions", WorkspaceDestination.CheckIn, requiredModule = "guest_reporting_si")
    val guestBook = WorkspaceAction("Guest book", "/guests", WorkspaceDestination.CheckIn, requiredModule = "guest_reporting_si")
    val monthlyAjpes = WorkspaceAction("Monthly AJPES", "/guests/monthly", WorkspaceDestination.CheckIn, requiredModule = "guest_reporting_si")

    val invoices = WorkspaceAction("Documents", "/finance", WorkspaceDestination.Invoices)
    val newInvoice = WorkspaceAction("New invoice", "/finance/create", WorkspaceDestination.Invoices)
    /**
     * Only fiscal operations is gated among the invoice actions; the other four stay whatever
     * modules are enabled.
     */
    val fiscalOperations = WorkspaceAction("Fiscal operations", "/finance/fiscal-operations", WorkspaceDestination.Invoices, requiredModule = "fiscalization_si")
    val vatEvidence = WorkspaceAction("VAT evidence", "/finance/vat-evidence", WorkspaceDestination.Invoices)
    val accountingExport = WorkspaceAction("Accounting exports", "/finance/accounting-export", WorkspaceDestination.Invoices)

    val messages = WorkspaceAction("Inbox", "/mailbox", WorkspaceDestination.Messages)
    val crm = WorkspaceAction("Guest CRM", "/crm", WorkspaceDestination.Messages)

    val wallet = WorkspaceAction("Wallet overview", "/wallet", WorkspaceDestination.Wallet)

    fun forDestination(
        destination: WorkspaceDestination,
        enabledModules: Set<String>? = null
    ): List<WorkspaceAction> {
        val actions = when (destination) {
            WorkspaceDestination.Calendar -> listOf(calendar, occupancy)
            WorkspaceDestination.Reservations -> listOf(reservations, guestServicesPreview)
            WorkspaceDestination.Service -> listOf(service)
            // Submissions come before check-in here, unlike the declaration order above; the order
            // of this list is the order returned.
            WorkspaceDestination.CheckIn -> listOf(submissions, checkIn, guestBook, monthlyAjpes)
            WorkspaceDestination.Invoices -> listOf(
                invoices, newInvoice, fiscalOperations, vatEvidence, accountingExport
            )
            WorkspaceDestination.Messages -> listOf(messages, crm)
            WorkspaceDestination.Wallet -> listOf(wallet)
        }
        // For Invoices with enabledModules = {"guest_reporting_si"}, fiscalOperations fails the
        // check and four actions remain; an empty set gives the same four, while null returns all
        // five.
        return actions.filter { action ->
            enabledModules == null || action.requiredModule == null ||
                action.requiredModule in enabledModules
        }
    }
}

package com.valmevia.dgost.android

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// Throwaway smoke test of the stand-ins (to be deleted).
@RunWith(RobolectricTestRunner::class)
class StubSmokeTest {
    @get:Rule val stay = StayStandInRule()

    @Test fun registersAndLoads() = runBlocking {
        SecureMobileChannel.initialize(RuntimeEnvironment.getApplication())
        val boot = WorkspaceApi().load()
        println("SMOKE bootstrap: $boot")
        assertTrue(boot is CompanyWorkspaceResult.Ready)
        val cal = StayMobileApi().load(WorkspaceDestination.Calendar)
        println("SMOKE calendar: $cal")
        assertTrue(cal is MobileLoadResult.Ready)
        val switched = WorkspaceApi().switchTo("co-bor")
        println("SMOKE switched: $switched")
        val board = ServiceTasksApi().load("prop-lipa")
        println("SMOKE board: $board")
        println("SMOKE transition: " + ServiceTasksApi().transition("task-6001", "in_progress"))
        println("SMOKE wallet: " + WalletApi().load())
        println("SMOKE setup: " + CheckInApi().loadSetup())
        println("SMOKE detail: " + MobileOperationsApi().loadDetail(WorkspaceDestination.Invoices, "inv-4002"))
        println("SMOKE breakfast: " + ServiceTasksApi().lookupBreakfast("BF-LIPA-1001"))
        println("SMOKE update: " + HostedAppUpdater().check("0.2.42", 67))
        assertEquals(1, 1)
    }
}

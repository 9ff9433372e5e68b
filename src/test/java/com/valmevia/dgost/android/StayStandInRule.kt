package com.valmevia.dgost.android

import com.valmevia.dgost.android.stubs.StayStandIn
import org.junit.rules.ExternalResource

/** Starts the Stay stand-in (once per JVM), restores its seed data and signs in, before the activity opens. */
class StayStandInRule : ExternalResource() {
    override fun before() {
        StayStandIn.start()
        // Restores the seed data, so each test starts from the same data.
        StayStandIn.reset()
        StayStandIn.signIn()
    }
}

package com.valmevia.dgost.android

/**
 * Outcome of a breakfast lookup or attendance record; only Ready carries a pass.
 */
internal sealed interface BreakfastResult {
    data class Ready(val pass: BreakfastPass) : BreakfastResult
    data object SignInRequired : BreakfastResult
    data object AccessDenied : BreakfastResult
    /**
     * Failed carries only a message; SignInRequired and AccessDenied carry no data.
     */
    data class Failed(val message: String) : BreakfastResult
}

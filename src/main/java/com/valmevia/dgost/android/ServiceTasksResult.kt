/*
 * Outcome of ServiceTasksApi.load: Ready holds the parsed board, ApiNotAvailable stands for 404,
 * and Failed holds a message to show.
 */
package com.valmevia.dgost.android

sealed interface ServiceTasksResult {
    data class Ready(val snapshot: ServiceTasksSnapshot) : ServiceTasksResult
    data object AccessDenied : ServiceTasksResult
    data object SignInRequired : ServiceTasksResult
    data object ApiNotAvailable : ServiceTasksResult
    data class Failed(val message: String) : ServiceTasksResult
}

/*
 * Immutable bundle of properties, a nullable selected property id, tasks, rooms, two permission
 * flags, two ServiceWorkSummary lists and nullable string report bounds.
 */
package com.valmevia.dgost.android

data class ServiceTasksSnapshot(
    val properties: List<ServiceProperty>,
    val selectedPropertyId: String?,
    val tasks: List<ServiceTaskItem>,
    val rooms: List<ServiceRoom>,
    val canManage: Boolean,
    val canScanBreakfast: Boolean,
    val workReport: List<ServiceWorkSummary>,
    val myClientReport: List<ServiceWorkSummary>,
    val reportFrom: String?,
    val reportTo: String?
)

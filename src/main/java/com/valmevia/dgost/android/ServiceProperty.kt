package com.valmevia.dgost.android

data class ServiceProperty(
    val id: String,
    val name: String,
)

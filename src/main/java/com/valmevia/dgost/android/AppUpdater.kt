package com.valmevia.dgost.android

import java.io.File
import java.security.MessageDigest

private val UPDATE_MANIFEST_URLS = listOf(
    "https://primary.example/android/latest.json",
    "https://mirror.example/app/latest.json"
)
private const val PRIMARY_RELEASE_PAGE_URL = "https://primary.example/android/"

private fun File.sha256(): String =
    inputStream().use { input ->
        val digest = MessageDigest.getInstance("SHA-256")
        // The file is read in chunks, so large files never have to fit in memory.
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
        // Each byte becomes two lowercase hex digits, so a SHA-256 digest is 64 characters long.
        digest.digest().joinToString("") { "%02x".format(it) }
    }

private fun ByteArray.sha256(): String =
    MessageDigest.getInstance("SHA-256").digest(this).joinToString("") { "%02x".format(it) }

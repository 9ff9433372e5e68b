/*
 * Base failure for the encrypted channel, carrying a user-facing message.
 */
package com.valmevia.dgost.android

open class SecureChannelException(message: String) : Exception(message)

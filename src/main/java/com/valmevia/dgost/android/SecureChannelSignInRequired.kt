/*
 * Fixed-message subtype, letting callers catch the sign-in case separately.
 */
package com.valmevia.dgost.android

class SecureChannelSignInRequired : SecureChannelException(
    "Sign in to establish this app's encrypted connection."
)

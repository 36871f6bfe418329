/*
 * Serializable holder for an optional id, which defaults to null when absent.
 */
package com.welnovo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Continuation(
    val id: String? = null
)

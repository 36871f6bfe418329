/*
 * Serializable request body carrying a required, non-null id string.
 */
package com.welnovo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ContinuationRequest(
    val id: String
)

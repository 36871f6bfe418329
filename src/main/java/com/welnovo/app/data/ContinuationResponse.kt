/*
 * Describes a continuation reply's visual blocks; a reply that omits the blocks field decodes to
 * an empty list.
 */
package com.welnovo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ContinuationResponse(
    val blocks: List<VisualBlock> = emptyList(),
)

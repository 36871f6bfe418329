package com.welnovo.app.data

import kotlinx.serialization.Serializable

/**
 * A named payload carrying a list of visual blocks.
 */
@Serializable
data class ResultBlocksPayload(
    val name: String,
    val blocks: List<VisualBlock> = emptyList()
)

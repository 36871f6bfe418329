/*
 * Serializable named series; values stay raw JSON elements and are empty when absent.
 */
package com.welnovo.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class ChartSeries(
    val name: String,
    val values: List<JsonElement> = emptyList(),
)

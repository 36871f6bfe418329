/*
 * Serializable chart description; when fields are absent, type decodes as bar and labels or series
 * as empty lists.
 */
package com.welnovo.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class ChartSpec(
    val type: String = "bar",
    val title: String? = null,
    val labels: List<JsonElement> = emptyList(),
    val series: List<ChartSeries> = emptyList(),
)

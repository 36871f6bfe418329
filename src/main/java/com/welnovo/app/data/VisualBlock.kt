/*
 * Holds one serializable content block whose `type` string comes with optional markdown, chart,
 * table, paging and named-data fields.
 */
package com.welnovo.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only `type` is required; missing fields decode to null or empty lists, table rows stay raw
 * `JsonElement`s, and `pageInfo` maps to the JSON key `page_info`.
 */
@Serializable
data class VisualBlock(
    val type: String,
    val markdown: String? = null,
    val spec: ChartSpec? = null,
    val title: String? = null,
    val columns: List<TableColumn> = emptyList(),
    val rows: List<JsonElement> = emptyList(),
    @SerialName("page_info") val pageInfo: PageInfo? = null,
    val continuation: Continuation? = null,
    val name: String? = null,
    val mime: String? = null,
    val data: String? = null
)

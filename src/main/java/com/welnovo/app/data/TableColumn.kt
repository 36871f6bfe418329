/*
 * Serializable column record whose title and align are null when omitted.
 */
package com.welnovo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TableColumn(
    val key: String,
    val title: String? = null,
    val align: String? = null,
)

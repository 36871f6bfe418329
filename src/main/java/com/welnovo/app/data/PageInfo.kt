package com.welnovo.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Pagination info. */
@Serializable
data class PageInfo(
    val returned: Long? = null,
    val total: Long? = null,
    @SerialName("has_more") val hasMore: Boolean = false,
    @SerialName("next_token") val nextToken: String? = null
)

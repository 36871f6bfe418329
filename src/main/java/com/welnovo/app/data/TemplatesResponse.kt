/*
 * Holds a deserialized list of templates and a total, which default to empty and zero when absent.
 */
package com.welnovo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TemplatesResponse(val templates: List<TemplateInfo> = emptyList(), val total: Int = 0)

/*
 * Serializable template record where only name is required; welcome defaults to null and tools and
 * hooks to empty lists.
 */
package com.welnovo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TemplateInfo(
    val name: String,
    val welcome: String? = null,
    val tools: List<String> = emptyList(),
    val hooks: List<String> = emptyList(),
)

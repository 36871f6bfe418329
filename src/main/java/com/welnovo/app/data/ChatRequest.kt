/*
 * Holds a serializable chat request: model, messages and optional generation settings.
 */
package com.welnovo.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * maxTokens is written under the JSON key max_tokens.
 */
@Serializable
data class ChatRequest(
    val model: String,
    val messages: List<ChatMessage>,
    val stream: Boolean = true,
    val session: String? = null,
    val temperature: Float? = null,
    @SerialName("max_tokens") val maxTokens: Int = 4096
)

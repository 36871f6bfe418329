/*
 * one chat turn, a role string and its text, serializable with kotlinx.
 */
package com.welnovo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(val role: String, val content: String)

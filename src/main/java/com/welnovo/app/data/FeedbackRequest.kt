/*
 * Carries one feedback submission as a serializable payload; every field is nullable with a null
 * default, so callers set only the fields they know, and the SerialName annotations give
 * snake_case keys.
 */
package com.welnovo.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FeedbackRequest(
    val value: String? = null,
    @SerialName("message_id") val messageId: String? = null,
    @SerialName("user_text") val userText: String? = null,
    @SerialName("answer_text") val answerText: String? = null,
    val session: String? = null,
    @SerialName("widget_session_id") val widgetSessionId: String? = null,
    val template: String? = null,
    val timestamp: String? = null,
)

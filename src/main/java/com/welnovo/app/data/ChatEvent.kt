package com.welnovo.app.data

/**
 * events surfaced to the ui while a reply is produced: tool activity,
 * answer chunks, visual blocks, usage and completion.
 */
sealed interface ChatEvent {
    /** the model decided to use a tool; [body] describes the call. */
    data class ToolCall(val name: String, val body: String) : ChatEvent

    /** progress while a tool runs. */
    data class ToolProgress(val name: String, val body: String) : ChatEvent

    /** a tool finished; [body] summarises the result. */
    data class ToolResult(val name: String, val body: String) : ChatEvent

    /** a chunk of the model's answer. */
    data class Token(val content: String, val finalAnswer: Boolean = false) : ChatEvent

    /** structured visuals to render under the reply. */
    data class Blocks(val name: String, val blocks: List<VisualBlock>) : ChatEvent

    /** total tokens used + estimated cost. */
    data class Budget(val total: Long, val cost: String) : ChatEvent

    /** an error reported while producing the reply. */
    data class Error(val message: String) : ChatEvent

    /** the assistant reply is complete. */
    data object Done : ChatEvent
}

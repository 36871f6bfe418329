package com.welnovo.app.ui

import com.welnovo.app.data.VisualBlock

/** Элемент ленты чата. */
sealed interface ChatItem {
    /** Приветственное сообщение. */
    data class Welcome(val text: String) : ChatItem

    data class UserMsg(val text: String) : ChatItem

    /**
     * blocks and feedback have defaults; toolSteps, isStreaming and userText must always be
     * passed.
     */
    data class AssistantMsg(
        val id: String,
        val text: String,
        val toolSteps: List<ToolStep>,
        val blocks: List<VisualBlock> = emptyList(),
        val isStreaming: Boolean,
        /** Исходный запрос пользователя. */
        val userText: String,
        /** Обратная связь по реплике; null — нет. */
        val feedback: String? = null,
    ) : ChatItem
}

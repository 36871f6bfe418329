package com.welnovo.app.ui

/** Шаг вызова инструмента во время ответа ассистента. */
data class ToolStep(
    val name: String,
    val body: String,
    val done: Boolean,
)

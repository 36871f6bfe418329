package com.welnovo.app.data

/**
 * Every field has a default, so AppSettings() builds a complete value.
 */
data class AppSettings(
    val baseUrl: String = "https://203.0.113.10",
    val authToken: String = "",
    val allowInsecureTls: Boolean = false,
    val soundOnFinish: Boolean = true,
    val userId: String = "",
)

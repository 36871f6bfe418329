/*
 * Immutable settings values; every field has a default, so AppSettings() gives the starting
 * configuration.
 */
package com.welnovo.app.data

data class AppSettings(
    val baseUrl: String = DEFAULT_BASE_URL,
    val authToken: String = "",
    val allowInsecureTls: Boolean = false,
    val soundOnFinish: Boolean = true,
    val userId: String = "",
)

/*
 * Holds the welcome notification's text, image link and action target, with defaults used when no
 * values are supplied.
 */
package com.ixnonex.aniverse.data

data class WelcomeNotificationConfig(
    val title: String = "Welcome to Zenkai",
    val message: String = "Welcome to Zenkai\nWatch Read Explore\nHave a happy journey",
    val imageUrl: String = "",
    val actionLabel: String = "Claim +100 Starter EXP",
    val actionUrl: String = "zenkai://rewards/welcome"
)

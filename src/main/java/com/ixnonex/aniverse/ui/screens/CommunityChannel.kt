/*
 * Holds a channel's id, title and subtitle as plain strings, compared by value.
 */
package com.ixnonex.aniverse.ui.screens

data class CommunityChannel(
    val id: String,
    val title: String,
    val subtitle: String
)

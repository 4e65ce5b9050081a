/*
 * Four modes naming what the user is currently doing in the app.
 */
package com.ixnonex.aniverse.data

enum class CurrentActivityMode {
    EXPLORING_APP, WATCHING_ANIME, READING_MANGA, READING_NOVEL
}

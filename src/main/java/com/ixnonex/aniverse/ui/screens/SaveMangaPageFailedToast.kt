/*
 * Shows a short toast telling the user a manga page failed to save.
 */
package com.ixnonex.aniverse.ui.screens

import android.content.Context
import android.widget.Toast

fun showSaveMangaPageFailedToast(context: Context) {
    Toast.makeText(context, "Failed to save page", Toast.LENGTH_SHORT).show()
}

/*
 * Shows a short toast confirming that a page was saved to the gallery.
 */
package com.ixnonex.aniverse.ui.screens

import android.content.Context
import android.widget.Toast

internal suspend fun showPageSavedToast(context: Context) {
    Toast.makeText(context, "Page saved to Pictures/Zenkai", Toast.LENGTH_SHORT).show()
}

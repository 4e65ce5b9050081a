/*
 * Presents a release as an alert dialog. The title block holds the name, the tag and an optional
 * date; the notes follow as scrollable text, then the Download and Later buttons. Download hands
 * the link to whichever app handles ACTION_VIEW. Every way out of the dialog ends in onDismiss.
 */
package com.ixnonex.aniverse.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixnonex.aniverse.ui.theme.ottBg
import com.ixnonex.aniverse.ui.theme.ottPrimary
import com.ixnonex.aniverse.ui.theme.ottTextSecondary

/**
 * Tells about a newer release: name and tag, date and notes. Download opens the release's APK
 * link when it has one; Later only dismisses.
 */
@Composable
fun ZenkaiUpdateDialog(release: ZenkaiRelease, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Notes are capped at 280 dp tall and scroll inside that box, so long notes do not push the
    // buttons away. When downloadUrl is null the confirm slot is empty and only Later remains. A
    // failing startActivity, for example when no app can open the link, is caught, and the dialog
    // still closes.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Color(0xF50D1018),
        title = {
            Column {
                Text("Update available", color = Color.White, fontWeight = FontWeight.Black, fontSize = 18.sp)
                Text("${release.name} (${release.tag})", color = ottTextSecondary, fontSize = 13.sp)
                // An empty date string leaves out the date line.
                if (release.date.isNotEmpty()) Text(release.date, color = ottTextSecondary, fontSize = 11.sp)
            }
        },
        text = {
            Text(
                release.body,
                color = Color.White,
                fontSize = 13.sp,
                modifier = Modifier
                    .heightIn(max = 280.dp)
                    .verticalScroll(rememberScrollState())
            )
        },
        confirmButton = {
            release.downloadUrl?.let { url ->
                Button(
                    onClick = {
                        try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {}
                        onDismiss()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = ottPrimary, contentColor = ottBg)
                ) { Text("Download", fontWeight = FontWeight.Bold) }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Later", color = ottTextSecondary) }
        }
    )
}

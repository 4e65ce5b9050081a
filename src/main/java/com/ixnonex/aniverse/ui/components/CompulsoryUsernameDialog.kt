/*
 * Shows a modal that back presses and outside taps cannot close; it goes away only when the caller
 * reacts to onDone. The typed text is normalised into a clean name. After typing pauses for 400
 * ms, that name is checked through the view model, and the answer drives a status line and the
 * Save button's enabled state. Saving hands the text to submitUsername. The result either finishes
 * through onDone or shows the returned message in place of the status line.
 */
package com.ixnonex.aniverse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ixnonex.aniverse.ui.theme.ottCardShape
import com.ixnonex.aniverse.ui.theme.ottPrimary
import com.ixnonex.aniverse.ui.theme.ottSurface
import com.ixnonex.aniverse.ui.theme.ottSurfaceBorder
import com.ixnonex.aniverse.ui.theme.ottTextMuted
import com.ixnonex.aniverse.ui.theme.ottTextPrimary
import com.ixnonex.aniverse.viewmodel.MainViewModel
import kotlinx.coroutines.delay

/**
 * The username every signed-in account must pick. It cannot be dismissed; availability is checked
 * while typing and submitUsername saves it (the view model then clears isUsernameSetupRequired).
 */
@Composable
fun CompulsoryUsernameDialog(model: MainViewModel, onDone: () -> Unit) {
    var input by remember { mutableStateOf("") }
    // Null means unknown: the name is too short, the check is still pending, or the check failed.
    // True or false comes from the check.
    var available by remember { mutableStateOf<Boolean?>(null) }
    // Holds the message from the last failed submit. It is cleared by the next edit.
    var error by remember { mutableStateOf<String?>(null) }
    var submitting by remember { mutableStateOf(false) }
    // The clean name is rebuilt on every recomposition. For example, "  @Neo_1 " becomes "neo_1",
    // and this form is what gets checked and shown in the status line.
    val clean = input.trim().lowercase().removePrefix("@")

    // The effect is keyed on the clean name, so each new value cancels the running effect along
    // with its delay. That cancellation is what debounces the check to one call per 400 ms pause.
    LaunchedEffect(clean) {
        available = null
        // Names under three characters are never checked, so availability stays null for them.
        if (clean.length < 3) return@LaunchedEffect
        delay(400)
        // A thrown check leaves availability unknown instead of reporting the name as taken.
        available = try { model.checkUsernameAvailability(clean) } catch (e: Exception) { null }
    }

    // The empty onDismissRequest and both dismiss flags turned off keep the dialog open until
    // onDone removes it.
    Dialog(onDismissRequest = {}, properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(ottCardShape)
                .background(ottSurface)
                .border(1.dp, ottSurfaceBorder, ottCardShape)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Choose your username", color = ottTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("3–20 letters, numbers or underscores.", color = ottTextMuted, fontSize = 12.sp)
            OutlinedTextField(
                value = input,
                onValueChange = { input = it; error = null },
                prefix = { Text("@", color = ottTextMuted) },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = ottTextPrimary,
                    unfocusedTextColor = ottTextPrimary,
                    focusedBorderColor = ottPrimary,
                    unfocusedBorderColor = ottSurfaceBorder
                ),
                modifier = Modifier.fillMaxWidth()
            )
            // An error takes precedence over availability. While availability is null, no status
            // line is drawn.
            when {
                error != null -> Text(error!!, color = Color(0xFFEF4444), fontSize = 12.sp)
                available == true -> Text("@$clean is available", color = Color(0xFF10B981), fontSize = 12.sp)
                available == false -> Text("@$clean is already taken", color = Color(0xFFEF4444), fontSize = 12.sp)
            }
            // The submitting flag blocks double taps until the callback returns.
            Button(
                onClick = {
                    submitting = true
                    model.submitUsername(input) { ok, message ->
                        submitting = false
                        // The flag is reset on both outcomes, so the button re-enables after a
                        // failure and shows the message.
                        if (ok) onDone() else error = message
                    }
                },
                enabled = !submitting && available != false && clean.isNotEmpty(),
                colors = ButtonDefaults.buttonColors(containerColor = ottPrimary),
                modifier = Modifier.fillMaxWidth()
            ) { Text("Save Username", fontWeight = FontWeight.Bold) }
        }
    }
}

/*
 * Shows the account screen: a sign-out view when the view model reports a signed-in user,
 * otherwise an e-mail form with Google and optional Discord buttons. Form fields and the sign-up
 * toggle are local remembered state. Every action goes through MainViewModel, whose authLoading
 * and authError values disable buttons, swap in a spinner and show messages. A LaunchedEffect
 * keyed on the signed-in state calls onDone only for a sign-in made after the screen opened.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixnonex.aniverse.data.discord.DiscordAccountManager
import com.ixnonex.aniverse.data.supabase.AuthState
import com.ixnonex.aniverse.ui.theme.ottBg
import com.ixnonex.aniverse.ui.theme.ottPrimary
import com.ixnonex.aniverse.ui.theme.ottSurfaceBorder
import com.ixnonex.aniverse.ui.theme.ottTextMuted
import com.ixnonex.aniverse.ui.theme.ottTextPrimary
import com.ixnonex.aniverse.ui.theme.ottTextSecondary
import com.ixnonex.aniverse.viewmodel.MainViewModel

/**
 * Route `login`: e-mail sign-in or sign-up, Google (the browser comes back on the login-callback
 * deep link), Discord with the linked Discord account, and sign-out when already signed in.
 * A sign-in made here calls onDone.
 */
@Composable
fun LoginScreen(model: MainViewModel, onBack: () -> Unit, onDone: () -> Unit) {
    // The safe cast gives null for every auth state other than LoggedIn, so those states show the
    // form.
    val loggedIn = model.authState as? AuthState.LoggedIn
    // Signed in when the screen opened: it offers sign-out instead of finishing at once.
    var startedLoggedIn by remember { mutableStateOf(loggedIn != null) }
    // Trace: opened signed out, startedLoggedIn is false, and a later sign-in calls onDone. Opened
    // signed in, it is true and nothing finishes. Signing out resets it to false, so signing in
    // again calls onDone.
    LaunchedEffect(loggedIn) { if (loggedIn == null) startedLoggedIn = false else if (!startedLoggedIn) onDone() }

    // isSignUp switches the title, the button label and the extra display-name field.
    var isSignUp by remember { mutableStateOf(false) }
    // These values are kept when switching between sign-in and sign-up, but not if the activity is
    // recreated.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var displayName by remember { mutableStateOf("") }
    // A null account hides the Discord button entirely.
    val discordAccount by DiscordAccountManager.accountState.collectAsState()
    // One color set is shared by all three text fields.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = ottTextPrimary,
        unfocusedTextColor = ottTextPrimary,
        focusedBorderColor = ottPrimary,
        unfocusedBorderColor = ottSurfaceBorder
    )

    // The column scrolls so the form stays reachable on short screens or with the keyboard open.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ottBg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = ottTextPrimary)
            }
            Text(
                text = if (loggedIn != null) "Account" else if (isSignUp) "Create Account" else "Sign In",
                color = ottTextPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
        }

        if (loggedIn != null) {
            // Falls back to the profile display name when the signed-in state has no e-mail.
            Text("Signed in as ${loggedIn.email ?: model.userProfile.displayName}", color = ottTextSecondary, fontSize = 14.sp)
            Button(
                onClick = { model.signOut() },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE11D48)),
                modifier = Modifier.fillMaxWidth()
            ) { Text("Sign Out", fontWeight = FontWeight.Bold) }
            // Ends the column content early, so the form below is never composed while signed in.
            return@Column
        }

        if (isSignUp) {
            // The display name is shown and sent only in sign-up mode. It is not required to
            // enable the button.
            OutlinedTextField(
                value = displayName, onValueChange = { displayName = it }, label = { Text("Display Name") },
                singleLine = true, colors = fieldColors, shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth()
            )
        }
        OutlinedTextField(
            value = email, onValueChange = { email = it.trim() }, label = { Text("Email") },
            singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            colors = fieldColors, shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth()
        )
        // The password is kept exactly as typed, without trimming.
        OutlinedTextField(
            value = password, onValueChange = { password = it }, label = { Text("Password") },
            singleLine = true, visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            colors = fieldColors, shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth()
        )
        // The view model's current auth error is shown in red under the fields whenever it is set.
        model.authError?.let { Text(it, color = Color(0xFFEF4444), fontSize = 13.sp) }

        // Submitting needs a non-blank e-mail and password and no request in flight.
        Button(
            onClick = { if (isSignUp) model.signUp(email, password, displayName) else model.signIn(email, password) },
            enabled = !model.authLoading && email.isNotBlank() && password.isNotBlank(),
            colors = ButtonDefaults.buttonColors(containerColor = ottPrimary),
            modifier = Modifier.fillMaxWidth()
        ) {
            // While a request runs, the spinner replaces the label and the disabled state blocks
            // repeat taps.
            if (model.authLoading) CircularProgressIndicator(color = Color.White, modifier = Modifier.height(18.dp))
            else Text(if (isSignUp) "Sign Up" else "Sign In", fontWeight = FontWeight.Bold)
        }
        // Toggling the mode keeps the typed e-mail and password.
        TextButton(onClick = { isSignUp = !isSignUp }, modifier = Modifier.fillMaxWidth()) {
            Text(if (isSignUp) "Already have an account? Sign In" else "New here? Create an account", color = ottTextSecondary)
        }

        Text("or", color = ottTextMuted, fontSize = 12.sp, modifier = Modifier.align(Alignment.CenterHorizontally))
        // Google sign-in ignores the form fields and is disabled only while a request is loading.
        OutlinedButton(
            onClick = { model.signInWithGoogle() },
            enabled = !model.authLoading,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Continue with Google", color = ottTextPrimary) }
        // The linked account is handed to the view model unchanged.
        discordAccount?.let { account ->
            OutlinedButton(
                onClick = { model.handleDiscordSignIn(account) },
                enabled = !model.authLoading,
                modifier = Modifier.fillMaxWidth()
            ) { Text("Continue with Discord as @${account.username}", color = ottTextPrimary) }
        }
        Spacer(Modifier.height(24.dp))
    }
}

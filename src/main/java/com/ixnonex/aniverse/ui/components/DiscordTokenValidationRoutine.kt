/*
 * Checks a user-entered Discord token and clears the validating flag. On success it stores the
 * token and shows a toast with the returned value after @; otherwise it shows an error toast.
 */
package com.ixnonex.aniverse.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.ixnonex.aniverse.data.discord.DiscordAccountManager

private class DiscordTokenValidationRoutine(
        private val context: Context, 
        private val customToken: MutableState<String>, 
        private val isValidatingToken: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        val validationResult = DiscordAccountManager.validateDiscordToken(customToken.value)
        isValidatingToken.value = false
        if (validationResult.isSuccess) {
            // The token is saved only after validation succeeds, so setUserToken is not called for
            // a rejected token.
            DiscordAccountManager.setUserToken(customToken.value)
            Toast.makeText(context, "Connected as @${validationResult.getOrNull()}!", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "Token invalid! Please check and try again.", Toast.LENGTH_LONG).show()
        }
    }
}

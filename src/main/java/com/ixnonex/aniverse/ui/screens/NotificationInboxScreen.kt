/*
 * Draws the notifications route from MainViewModel state. Once signed in, the screen loads the
 * notifications and splits them into unread and read lists. It shows both in one lazy list, and
 * every row receives a shared selected-notification state. The details dialog at the end shows
 * whatever that state holds, and each of its actions clears the selection before handing off to
 * the model or a navigation callback. For admins the same list adds a composer, which sends a
 * broadcast or a direct notification, and a welcome-template editor; both show the model's success
 * callback as a status line. All text inputs go through one styled outlined field.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil3.compose.AsyncImage
import com.ixnonex.aniverse.data.supabase.AdminUserSearchResult
import com.ixnonex.aniverse.data.supabase.AppNotification
import com.ixnonex.aniverse.data.supabase.AuthState
import com.ixnonex.aniverse.ui.screens.`ComposableSingletons$NotificationScreenKt` as Labels
import com.ixnonex.aniverse.ui.theme.ottAccentGold
import com.ixnonex.aniverse.ui.theme.ottBg
import com.ixnonex.aniverse.ui.theme.ottCardShape
import com.ixnonex.aniverse.ui.theme.ottPrimary
import com.ixnonex.aniverse.ui.theme.ottSurface
import com.ixnonex.aniverse.ui.theme.ottSurfaceBorder
import com.ixnonex.aniverse.ui.theme.ottTextMuted
import com.ixnonex.aniverse.ui.theme.ottTextPrimary
import com.ixnonex.aniverse.ui.theme.ottTextSecondary
import com.ixnonex.aniverse.viewmodel.MainViewModel

/**
 * Route `notifications`: the inbox (unread first, then earlier ones), its details dialog, and for
 * admins the broadcast/direct composer and the welcome template editor. Signed out, it asks to sign in.
 * The screen lives in this file because `ComposableSingletons$NotificationScreenKt` already holds its labels.
 */
@Composable
fun NotificationScreen(
    model: MainViewModel,
    onBack: () -> Unit,
    onDiscordHub: () -> Unit,
    onDirectChat: (String) -> Unit,
    onLogin: () -> Unit,
    onPush: (String) -> Unit
) {
    // Passed on to the row content and the URL handler, which need an Android Context.
    val context = LocalContext.current
    // Read again on every recomposition, so a change in authState switches between the sign-in
    // prompt and the inbox.
    val loggedIn = model.authState is AuthState.LoggedIn
    // Either the profile flag or the owner check is enough. It gates the template load below and
    // the two admin items at the end of the list.
    val isAdmin = model.userProfile.isAdmin || model.isCurrentUserOwner()
    // Null means no dialog is shown. The state object is handed to the row content, and every
    // dialog action sets it back to null.
    val selected = remember { mutableStateOf<AppNotification?>(null) }
    // Ignores its string argument and always opens the Discord hub.
    val onCommunity: (String) -> Unit = { onDiscordHub() }

    // Keyed on loggedIn, so it runs on the first composition and again whenever the sign-in state
    // flips. On sign-out it does nothing, so the list is not cleared here. isAdmin is read when
    // the effect starts, so a later change to it alone does not rerun the effect.
    LaunchedEffect(loggedIn) {
        if (loggedIn) {
            model.loadNotifications()
            if (isAdmin) model.loadWelcomeTemplate()
        }
    }

    // Both lists are recomputed from model.notifications on each recomposition. For example, 5
    // notifications with 2 unread give unread = 2 and earlier = 3, and the header badge reads "2".
    val unread = model.notifications.filter { !it.isRead }
    val earlier = model.notifications.filter { it.isRead }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ottBg)
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack, content = Labels.backIcon)
            Text("Notifications", color = ottTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // The count badge is hidden when nothing is unread.
            if (unread.isNotEmpty()) {
                Spacer(Modifier.width(8.dp))
                Text("${unread.size}", color = ottPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            // The weighted spacer takes the free width, which pushes the action icons to the end
            // of the row.
            Spacer(Modifier.weight(1f))
            // Marking all as read and refreshing need a session, so they appear only when signed
            // in. The test-push icon below is shown in both states.
            if (loggedIn) {
                IconButton(onClick = { model.markAllNotificationsAsRead() }, content = Labels.markAllReadIcon)
                IconButton(onClick = { model.loadNotifications() }, content = Labels.refreshIcon)
            }
            IconButton(onClick = { model.testPushNotification() }, content = Labels.testPushIcon)
        }
        Labels.divider()

        // Signed out, only the prompt is drawn. The return@Column skips the list, but the dialog
        // after the Column is still composed if a selection exists.
        if (!loggedIn) {
            Column(
                modifier = Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Sign in to see your notifications", color = ottTextSecondary, fontSize = 14.sp)
                Spacer(Modifier.height(16.dp))
                Button(
                    onClick = onLogin,
                    colors = ButtonDefaults.buttonColors(containerColor = ottPrimary),
                    content = Labels.signInButtonContent
                )
            }
            return@Column
        }

        // weight(1f) lets the list take the height left under the header and divider.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // With no notifications it shows a spinner while loading, else the empty text. The
            // unread and earlier sections below then add zero items.
            if (model.notifications.isEmpty()) {
                item {
                    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                        if (model.isNotificationsLoading) CircularProgressIndicator(color = ottPrimary)
                        else Text("No notifications yet", color = ottTextMuted, fontSize = 13.sp)
                    }
                }
            }
            // The key comes from the notification id. When the lookup yields null, the index
            // itself is used as the key. The content type is built with a selector that always
            // returns null.
            val unreadKey = NotificationKeyLookup({ it.id }, unread)
            items(unread.size, key = { unreadKey(it) ?: it }, contentType = NotificationContentTypeLookup({ null }, unread)) { index ->
                NotificationItemContent(unread, model, context, onPush, onCommunity, onDirectChat, selected)(this, index)
            }
            // The "Earlier" header appears only when at least one notification is already read.
            if (earlier.isNotEmpty()) {
                item { Text("Earlier", color = ottTextMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
            }
            val earlierKey = NotificationKeyLookupAlt({ it.id }, earlier)
            items(earlier.size, key = { earlierKey(it) ?: it }, contentType = NotificationContentTypeLookupAlt({ null }, earlier)) { index ->
                NotificationItemContentAlt(earlier, model, context, onPush, onCommunity, onDirectChat, selected)(this, index)
            }
            if (isAdmin) {
                // Keyed, so a reload of the list above keeps their fields, type and status.
                item(key = "admin_composer") { AdminNotificationComposer(model) }
                // The section header is not keyed, unlike the two items around it.
                item(content = Labels.welcomeSettingsHeader)
                item(key = "welcome_editor") { WelcomeTemplateEditor(model) }
            }
        }
    }

    // Composed outside the Column so the dialog overlays the whole screen. A claim calls the model
    // first and then closes. A URL click closes first and then passes the URL to a handler built
    // for this notification.
    selected.value?.let { notif ->
        NotificationDetailsDialog(
            notif = notif,
            onClose = { selected.value = null },
            onClaim = { model.claimNotificationReward(notif); selected.value = null },
            onDirectChat = { selected.value = null; onDirectChat(it) },
            onUrlClick = { url ->
                selected.value = null
                NotificationUrlHandler(context, onPush, onCommunity, onDirectChat, model, notif)(url)
            }
        )
    }
}

/**
 * Shows one notification: the title with a close icon, the sender and image when they are
 * non-blank, and the message. It can add up to three buttons: an action button when actionUrl is
 * non-blank, a claim button for unclaimed rewards without an action URL, and a direct-chat button
 * for "dm" notifications that have a sender. Dismissing the dialog outside its card calls onClose,
 * the same as the close icon.
 */
@Composable
private fun NotificationDetailsDialog(
    notif: AppNotification,
    onClose: () -> Unit,
    onClaim: () -> Unit,
    onDirectChat: (String) -> Unit,
    onUrlClick: (String) -> Unit
) {
    Dialog(onDismissRequest = onClose) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(ottCardShape)
                .background(ottSurface)
                .border(1.dp, ottSurfaceBorder, ottCardShape)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(notif.title, color = ottTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                IconButton(onClick = onClose, content = Labels.closeIcon)
            }
            // A null or blank sender name shows no line at all.
            notif.senderName?.takeIf { it.isNotBlank() }?.let { Text(it, color = ottTextMuted, fontSize = 12.sp) }
            Text(notif.message, color = ottTextSecondary, fontSize = 13.sp)
            notif.imageUrl?.takeIf { it.isNotBlank() }?.let {
                AsyncImage(model = it, contentDescription = null, modifier = Modifier.fillMaxWidth().height(160.dp).clip(RoundedCornerShape(12.dp)))
            }
            notif.actionUrl?.takeIf { it.isNotBlank() }?.let { url ->
                Button(onClick = { onUrlClick(url) }, colors = ButtonDefaults.buttonColors(containerColor = ottPrimary), modifier = Modifier.fillMaxWidth()) {
                    // A null or blank label falls back to "Open".
                    Text(notif.actionLabel?.ifBlank { null } ?: "Open", fontWeight = FontWeight.Bold)
                }
            }
            // The claim button and the action button never show together, because the claim needs
            // a blank actionUrl. Example: type "reward", actionUrl null, isClaimed false shows
            // "Claim +100 EXP"; the same reward with an actionUrl shows only the action button.
            if (notif.type == "reward" && notif.actionUrl.isNullOrBlank() && !notif.isClaimed) {
                Button(onClick = onClaim, colors = ButtonDefaults.buttonColors(containerColor = ottAccentGold), modifier = Modifier.fillMaxWidth()) {
                    Text("Claim +100 EXP", fontWeight = FontWeight.Bold)
                }
            }
            // Copied into a local val so that the isNullOrBlank check smart-casts it to String for
            // the lambda.
            val partner = notif.senderId
            if (notif.type == "dm" && !partner.isNullOrBlank()) {
                Button(onClick = { onDirectChat(partner) }, modifier = Modifier.fillMaxWidth(), content = Labels.openDirectChatButtonContent)
            }
        }
    }
}

/**
 * One outlined text field used for every input in this file. It fills the width, has 12dp corners
 * and theme colours, takes optional leading and trailing icons that default to none, and has a
 * configurable minimum line count.
 */
@Composable
private fun NotificationField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: @Composable () -> Unit,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    minLines: Int = 1
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        placeholder = placeholder,
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
        minLines = minLines,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = ottTextPrimary,
            unfocusedTextColor = ottTextPrimary,
            focusedBorderColor = ottPrimary,
            unfocusedBorderColor = ottSurfaceBorder
        )
    )
}

/** Admin: a broadcast to everyone, or a direct notification to the user picked by the search. */
@Composable
private fun AdminNotificationComposer(model: MainViewModel) {
    // Pairs of the type value sent to the model and its chip label. The list is remembered so the
    // chip content receives the same list on each recomposition.
    val types = remember {
        listOf("global" to "Global", "reward" to "Reward", "update" to "Update", "admin" to "Admin", "alert" to "Alert", "announcement" to "Announcement")
    }
    // Kept as a MutableState object rather than a delegated var because it is handed to the chip
    // content. "global" is preselected.
    val selectedType = remember { mutableStateOf("global") }
    var title by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var imageUrl by remember { mutableStateOf("") }
    var actionUrl by remember { mutableStateOf("") }
    var actionLabel by remember { mutableStateOf("") }
    var query by remember { mutableStateOf("") }
    // Null means broadcast mode. A user picked from the search results switches the composer to
    // direct mode.
    var target by remember { mutableStateOf<AdminUserSearchResult?>(null) }
    // Null hides the status line. The send callback sets it to "Sent" or "Sending failed".
    var status by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(ottCardShape)
            .background(ottSurface)
            .border(1.dp, ottSurfaceBorder, ottCardShape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("SEND NOTIFICATION", color = ottTextPrimary, fontSize = 12.sp, fontWeight = FontWeight.Black)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(types.size) { AdminNotificationItemContent(types, selectedType)(this, it) }
        }
        // Read into a local val so the null checks below smart-cast it; the Button's onClick
        // lambda also uses this snapshot.
        val picked = target
        if (picked == null) {
            // Each keystroke starts a model search. The clear icon appears only for non-empty text
            // and resets both the query and the search with "".
            NotificationField(
                value = query,
                onValueChange = { query = it; model.adminSearchUsers(it) },
                placeholder = Labels.userSearchPlaceholder,
                leadingIcon = Labels.userSearchIcon,
                trailingIcon = if (query.isEmpty()) null else {
                    { IconButton(onClick = { query = ""; model.adminSearchUsers("") }, content = Labels.clearUserSearchIcon) }
                }
            )
            if (model.isAdminSearching) CircularProgressIndicator(color = ottPrimary)
            // Results are listed only while the query is non-blank. Tapping one sets the target
            // and clears the query, which swaps the search field for the "To:" row. A user with no
            // display name and no username shows as "<id>  @".
            if (query.isNotBlank()) model.adminSearchResults.forEach { user ->
                Text(
                    text = "${user.displayName ?: user.id}  @${user.username.orEmpty()}",
                    color = ottTextSecondary,
                    fontSize = 13.sp,
                    modifier = Modifier.fillMaxWidth().clickable { target = user; query = "" }.padding(vertical = 6.dp)
                )
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("To: ${picked.displayName ?: picked.id}  @${picked.username.orEmpty()}", color = ottPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                // Deselecting returns the composer to broadcast mode.
                IconButton(onClick = { target = null }, content = Labels.deselectIcon)
            }
        }
        NotificationField(title, { title = it }, placeholder = { Text("Title", color = ottTextMuted, fontSize = 12.5.sp) })
        NotificationField(message, { message = it }, Labels.messagePlaceholder, minLines = 3)
        NotificationField(imageUrl, { imageUrl = it }, Labels.imageUrlPlaceholder, Labels.imageUrlIcon)
        NotificationField(actionUrl, { actionUrl = it }, Labels.actionUrlPlaceholder, Labels.actionUrlIcon)
        NotificationField(actionLabel, { actionLabel = it }, Labels.actionLabelPlaceholder, Labels.actionLabelIcon)
        // Blank optional fields are sent as null, so an imageUrl of "  " reaches the model as
        // null. The fields are not cleared after sending. The button stays disabled until title
        // and message are non-blank, and while the model reports a send in progress.
        Button(
            onClick = {
                val done: (Boolean) -> Unit = { ok -> status = if (ok) "Sent" else "Sending failed" }
                if (picked != null) {
                    model.sendAdminDirectNotification(picked.id, title, message, selectedType.value, imageUrl.ifBlank { null }, actionUrl.ifBlank { null }, actionLabel.ifBlank { null }, done)
                } else {
                    model.sendAdminBroadcast(title, message, selectedType.value, imageUrl.ifBlank { null }, actionUrl.ifBlank { null }, actionLabel.ifBlank { null }, done)
                }
            },
            enabled = title.isNotBlank() && message.isNotBlank() && !model.isSendingAdminNotification,
            colors = ButtonDefaults.buttonColors(containerColor = ottPrimary),
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(if (picked != null) "Send Direct Notification" else "Send Broadcast", fontWeight = FontWeight.Bold)
        }
        status?.let { Text(it, color = ottTextMuted, fontSize = 12.sp) }
    }
}

/** Admin: edits, saves and tests the welcome notification sent to new users. */
@Composable
private fun WelcomeTemplateEditor(model: MainViewModel) {
    val context = LocalContext.current
    // Keyed on model.welcomeConfig. When the model publishes a new config, for example after
    // loadWelcomeTemplate finishes, unsaved local edits are replaced by it. Each edit stores a
    // copy with one field changed.
    var config by remember(model.welcomeConfig) { mutableStateOf(model.welcomeConfig) }
    var status by remember { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        NotificationField(config.title, { config = config.copy(title = it) }, Labels.welcomeTitlePlaceholder)
        NotificationField(config.message, { config = config.copy(message = it) }, Labels.welcomeMessagePlaceholder, minLines = 3)
        NotificationField(config.imageUrl, { config = config.copy(imageUrl = it) }, Labels.welcomeImageUrlPlaceholder, Labels.welcomeImageUrlIcon)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Points the image at a bundled drawable through an android.resource URI built from
            // this app's package name.
            OutlinedButton(
                onClick = { config = config.copy(imageUrl = "android.resource://${context.packageName}/drawable/welcome_nano_banana") },
                content = Labels.nanoBananaArtButtonContent
            )
            // Clears the image by setting an empty string, not null.
            OutlinedButton(onClick = { config = config.copy(imageUrl = "") }, content = Labels.clearImageButtonContent)
        }
        NotificationField(config.actionLabel, { config = config.copy(actionLabel = it) }, Labels.welcomeActionLabelPlaceholder, Labels.welcomeActionLabelIcon)
        NotificationField(config.actionUrl, { config = config.copy(actionUrl = it) }, Labels.welcomeActionUrlPlaceholder, Labels.welcomeActionUrlIcon)
        // Saves the local copy. A false result is reported as "Saved on this device only" rather
        // than as a failure.
        Button(
            onClick = { model.saveWelcomeTemplateConfig(config) { ok -> status = if (ok) "Saved" else "Saved on this device only" } },
            colors = ButtonDefaults.buttonColors(containerColor = ottPrimary),
            modifier = Modifier.fillMaxWidth(),
            content = Labels.saveWelcomeTemplateButtonContent
        )
        // Asks the model for a test welcome notification. It does not save the local edits first
        // and does not update the status line.
        Button(
            onClick = { model.testWelcomeNotification() },
            colors = ButtonDefaults.buttonColors(containerColor = ottAccentGold),
            modifier = Modifier.fillMaxWidth(),
            content = Labels.sendTestWelcomeButtonContent
        )
        status?.let { Text(it, color = ottTextMuted, fontSize = 12.sp) }
    }
}

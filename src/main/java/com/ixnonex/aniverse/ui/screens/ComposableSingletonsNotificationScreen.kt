/*
 * Holds ready-made composable lambdas for the notification screen: icons, placeholder texts,
 * button contents, a divider and a header card. Each value is built once, when the object is first
 * used, and reused after that, so a slot handed one of these gets the same lambda instance on
 * every recomposition. Lambdas with a RowScope receiver are for Row-based slots such as button
 * content, and the LazyItemScope one is for a lazy list item. None of them holds state. They read
 * only the theme's muted text color and otherwise use fixed sizes, colors and strings.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixnonex.aniverse.ui.theme.OttTextMuted

/** Shared composable lambdas used by the notification screen. */
internal object `ComposableSingletons$NotificationScreenKt` {

    /**
     * Back icon at 20dp, a little larger than the 18dp toolbar icons below. The auto-mirrored
     * vector flips in right-to-left layouts. The content description gives screen readers a label,
     * since the icon shows no text.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            modifier = Modifier.size(size = 20.dp),
            tint = Color.White
        )
    }

    /**
     * The tint is a fixed packed ARGB Long rather than the surrounding content color, so the icon
     * keeps this color whatever button holds it.
     */
    internal val markAllReadIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.DoneAll,
            contentDescription = "Mark all read",
            modifier = Modifier.size(size = 18.dp),
            tint = Color(4281908728)
        )
    }

    /**
     * White 18dp icon. Its description is the only label screen readers get for this control.
     */
    internal val refreshIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "Refresh",
            modifier = Modifier.size(size = 18.dp),
            tint = Color.White
        )
    }

    /**
     * Sized at 18dp like the other toolbar icons so they line up in one row. The tint is fixed, as
     * in markAllReadIcon.
     */
    internal val testPushIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.NotificationsActive,
            contentDescription = "Test Push Notification",
            modifier = Modifier.size(size = 18.dp),
            tint = Color(4294668677)
        )
    }

    /**
     * A thin separator, full width and exactly 1dp tall. The Box has no content, so the background
     * modifier does all the drawing.
     */
    internal val divider: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(Color(419430399))
        )
    }

    /**
     * The smallest icon here, at 13dp, sized for a compact per-item control. It keeps a
     * description so the control still has a label for accessibility.
     */
    internal val deleteIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "Delete",
            modifier = Modifier.size(size = 13.dp),
            tint = Color(4287931320)
        )
    }

    /**
     * Uses the same tint literal as deleteIcon, clearUserSearchIcon and several texts. Changing
     * that shade means editing every copy of the value.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close",
            modifier = Modifier.size(size = 18.dp),
            tint = Color(4287931320)
        )
    }

    /**
     * The content runs inside a Row, so the icon, an 8dp Spacer and the label sit side by side.
     * The icon has no tint and a null description. It therefore takes the button's content color,
     * and screen readers skip it, leaving the text as the only label.
     */
    internal val openDirectChatButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = null,
            modifier = Modifier.size(size = 16.dp)
        )
        Spacer(modifier = Modifier.width(width = 8.dp))
        Text(
            text = "Open Direct Chat",
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * A lazy list item drawn as a rounded card, where the order of modifiers matters. Clip comes
     * before background so the fill follows the 14dp corners. The border reuses the same shape so
     * its outline matches. Padding comes last so the 14dp inset falls inside the border, not
     * outside it.
     */
    internal val welcomeSettingsHeader: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape = RoundedCornerShape(14.dp))
                .background(Color(4279506722))
                .border(
                    width = 1.dp,
                    color = Color(821403147),
                    shape = RoundedCornerShape(14.dp)
                )
                .padding(all = 14.dp)
        ) {
            // Centers the leading glyph vertically against the two-line text column beside it.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A text glyph at 20sp serves as the leading mark instead of an Icon, so it scales
                // with the user's font size.
                Text(text = "\uD83C\uDF4C", fontSize = 20.sp)
                Spacer(modifier = Modifier.width(width = 8.dp))
                Column {
                    // The title color is a literal, not a theme value, so it does not follow theme
                    // changes.
                    Text(
                        text = "WELCOME NOTIFICATION SETTINGS",
                        color = Color(4294286859),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Black
                    )
                    // At 10.5sp the description sits just below the title's size, and it wraps
                    // within the column's width.
                    Text(
                        text = "Triggered when a new user registers for the first time. Edit the greeting text, image, action button, and test it.",
                        color = Color(4287931320),
                        fontSize = 10.5.sp
                    )
                }
            }
        }
    }

    /**
     * Muted theme color at 12.5sp. The other longer placeholders repeat this pairing, while the
     * short ones use 12sp.
     */
    internal val welcomeTitlePlaceholder: @Composable () -> Unit = {
        Text(
            text = "Welcome to Zenkai",
            color = OttTextMuted,
            fontSize = 12.5.sp
        )
    }

    /**
     * The newline characters split the sample into three lines, so this placeholder is taller than
     * the single-line ones.
     */
    internal val welcomeMessagePlaceholder: @Composable () -> Unit = {
        Text(
            text = "Welcome to Zenkai\nWatch Read Explore\nHave a happy journey",
            color = OttTextMuted,
            fontSize = 12.5.sp
        )
    }

    internal val welcomeImageUrlPlaceholder: @Composable () -> Unit = {
        Text(
            text = "Leave blank for default or paste custom URL...",
            color = OttTextMuted,
            fontSize = 12.sp
        )
    }

    /**
     * A decorative leading icon: null description and a fixed tint.
     */
    internal val welcomeImageUrlIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Image,
            contentDescription = null,
            modifier = Modifier.size(size = 18.dp),
            tint = Color(4294286859)
        )
    }

    /**
     * Label-only button content with no icon. It runs in RowScope but places a single Text.
     */
    internal val nanoBananaArtButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Nano Banana Art \uD83C\uDF4C", fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Same 11sp bold style as the previous button label, so the two read as a pair.
     */
    internal val clearImageButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Clear Image", fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }

    internal val welcomeActionLabelPlaceholder: @Composable () -> Unit = {
        Text(
            text = "Claim +100 Starter EXP",
            color = OttTextMuted,
            fontSize = 12.sp
        )
    }

    /**
     * Shows the same gift-card vector as actionLabelIcon but with a different tint literal, so the
     * two forms differ in color.
     */
    internal val welcomeActionLabelIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.CardGiftcard,
            contentDescription = null,
            modifier = Modifier.size(size = 18.dp),
            tint = Color(4279286145)
        )
    }

    /**
     * An example link shown as text only. Nothing here sets or submits a value.
     */
    internal val welcomeActionUrlPlaceholder: @Composable () -> Unit = {
        Text(
            text = "zenkai://rewards/welcome",
            color = OttTextMuted,
            fontSize = 12.sp
        )
    }

    internal val welcomeActionUrlIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Link,
            contentDescription = null,
            modifier = Modifier.size(size = 18.dp),
            tint = Color(4281908728)
        )
    }

    /**
     * Same icon, 8dp Spacer and 13sp bold label layout as openDirectChatButtonContent.
     */
    internal val saveWelcomeTemplateButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Check,
            contentDescription = null,
            modifier = Modifier.size(size = 16.dp)
        )
        Spacer(modifier = Modifier.width(width = 8.dp))
        Text(
            text = "Save Welcome Template",
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Same bell vector as testPushIcon but untinted, so it follows the button's content color. The
     * label is 12.5sp, slightly smaller than the other full-width button labels.
     */
    internal val sendTestWelcomeButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.NotificationsActive,
            contentDescription = null,
            modifier = Modifier.size(size = 16.dp)
        )
        Spacer(modifier = Modifier.width(width = 8.dp))
        Text(
            text = "Send Test Welcome Notification",
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Bold
        )
    }

    internal val userSearchPlaceholder: @Composable () -> Unit = {
        Text(
            text = "Search user by Username, Display Name or Email...",
            color = OttTextMuted,
            fontSize = 12.5.sp
        )
    }

    internal val userSearchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            modifier = Modifier.size(size = 18.dp),
            tint = Color(4281908728)
        )
    }

    /**
     * With a null description, screen readers get no label for the clear control unless its host
     * supplies one. deselectIcon uses the same vector with a description.
     */
    internal val clearUserSearchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Clear,
            contentDescription = null,
            modifier = Modifier.size(size = 16.dp),
            tint = Color(4287931320)
        )
    }

    /**
     * Same Clear vector as clearUserSearchIcon, but at 18dp, with a description and its own tint.
     */
    internal val deselectIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Clear,
            contentDescription = "Deselect",
            modifier = Modifier.size(size = 18.dp),
            tint = Color(4294929259)
        )
    }

    internal val messagePlaceholder: @Composable () -> Unit = {
        Text(
            text = "Write message details to send directly to recipient's notification tray and app...",
            color = OttTextMuted,
            fontSize = 12.5.sp
        )
    }

    /**
     * An example URL shown as plain text. It is not parsed or loaded.
     */
    internal val imageUrlPlaceholder: @Composable () -> Unit = {
        Text(
            text = "https://images.unsplash.com/... or poster URL",
            color = OttTextMuted,
            fontSize = 12.sp
        )
    }

    internal val imageUrlIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Image,
            contentDescription = null,
            modifier = Modifier.size(size = 18.dp),
            tint = Color(4281908728)
        )
    }

    internal val actionUrlPlaceholder: @Composable () -> Unit = {
        Text(
            text = "Action URL: https://... or zenkai://rewards/...",
            color = OttTextMuted,
            fontSize = 12.sp
        )
    }

    /**
     * Tinted with the same literal as welcomeActionLabelIcon, although the two show different
     * vectors.
     */
    internal val actionUrlIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Link,
            contentDescription = null,
            modifier = Modifier.size(size = 18.dp),
            tint = Color(4279286145)
        )
    }

    internal val actionLabelPlaceholder: @Composable () -> Unit = {
        Text(
            text = "Action Button Label: e.g. Claim 500 EXP / Open Stream / View Event",
            color = OttTextMuted,
            fontSize = 12.sp
        )
    }

    internal val actionLabelIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.CardGiftcard,
            contentDescription = null,
            modifier = Modifier.size(size = 18.dp),
            tint = Color(4294286859)
        )
    }

    /**
     * Unlike the other button contents, the text is set to white explicitly, so it ignores the
     * content color its button provides.
     */
    internal val signInButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Sign In Now", color = Color.White, fontWeight = FontWeight.Bold)
    }
}

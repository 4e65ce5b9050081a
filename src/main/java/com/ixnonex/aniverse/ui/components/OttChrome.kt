/*
 * Holds the app chrome: the ZENKAI logo, a floating top bar with glass icon buttons, and a bottom
 * dock of five fixed tabs. The dock compares each tab's route with the active route to choose its
 * tint, background and weight. A tap hands that route back to the caller. When the caller passes a
 * non-blank avatar URL, the profile tab shows that avatar in place of its icon.
 */
package com.ixnonex.aniverse.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.ixnonex.aniverse.R
import com.ixnonex.aniverse.ui.theme.ottPillShape
import com.ixnonex.aniverse.ui.theme.ottPrimary
import com.ixnonex.aniverse.ui.theme.ottTextSecondary
import com.ixnonex.aniverse.ui.theme.zenkaiFontFamily

/**
 * The app's logo mark: the round app icon beside the ZENKAI word mark; logoSize is the text size
 * in sp.
 */
@Composable
fun ZenkaiLogo(logoSize: Int, modifier: Modifier = Modifier) {
    // Everything scales from logoSize: the text is logoSize sp, and the round image is logoSize +
    // 8 dp, so logoSize = 16 gives 16 sp text beside a 24 dp icon.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The image is clipped to a circle and ringed with a 1 dp translucent red border that
        // follows the same circle.
        Image(
            painter = painterResource(id = R.drawable.app_logo),
            contentDescription = "ZENKAI Logo",
            modifier = Modifier
                .size((logoSize + 8).dp)
                .clip(CircleShape)
                .border(1.dp, Color(0x90FF1E27), CircleShape),
            contentScale = ContentScale.Crop
        )
        // The 2.5 sp letter spacing is fixed and does not scale with logoSize.
        Text(
            text = "ZENKAI",
            color = Color.White,
            fontSize = logoSize.sp,
            fontWeight = FontWeight.Black,
            fontFamily = zenkaiFontFamily,
            letterSpacing = 2.5.sp
        )
    }
}

/**
 * Floating top bar: menu button and logo on the left, search and notifications on the right.
 */
@Composable
fun OttTopBar(
    modifier: Modifier = Modifier,
    onMenuClick: () -> Unit,
    onSearchClick: () -> Unit,
    onNotificationsClick: () -> Unit
) {
    // statusBarsPadding comes before the 16/8 dp padding, so the bar first clears the status bar
    // and then adds its own inset.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The menu and search buttons draw their icons from
        // `ComposableSingletons$OTTComponentsKt`. Notifications builds its icon inline.
        TopBarButton(onMenuClick) { `ComposableSingletons$OTTComponentsKt`.menuIcon() }
        Spacer(Modifier.size(10.dp))
        ZenkaiLogo(logoSize = 16)
        // The weighted spacer takes all remaining width, pushing the search and notification
        // buttons to the right edge.
        Spacer(Modifier.weight(1f))
        TopBarButton(onSearchClick) { `ComposableSingletons$OTTComponentsKt`.searchIcon() }
        Spacer(Modifier.size(8.dp))
        TopBarButton(onNotificationsClick) {
            Icon(Icons.Default.Notifications, contentDescription = "Notifications", modifier = Modifier.size(20.dp), tint = Color.White)
        }
    }
}

/**
 * A 38 dp circular IconButton with iosGlass applied in the same circle shape. The icon slot is
 * drawn inside it unchanged.
 */
@Composable
private fun TopBarButton(onClick: () -> Unit, icon: @Composable () -> Unit) {
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .size(38.dp)
            .iosGlass(shape = CircleShape)
    ) { icon() }
}

/**
 * Order here is the left-to-right order in the dock. The route strings are what OttBottomDock
 * compares with active and passes to onTabClick.
 */
private val dockTabs = listOf(
    NavTabItem("home", Icons.Default.Home, "Home"),
    NavTabItem("browse", Icons.Default.Explore, "Browse"),
    NavTabItem("manga", Icons.AutoMirrored.Filled.MenuBook, "Manga"),
    NavTabItem("novel", Icons.Default.AutoStories, "Novels"),
    NavTabItem("profile", Icons.Default.Person, "Profile")
)

/**
 * Centered glass dock with the five main tabs. The profile tab shows the user's avatar when one is
 * set. onTabClick gets the tab's route.
 */
@Composable
fun OttBottomDock(
    active: String,
    onTabClick: (String) -> Unit,
    profileAvatar: String?,
    profileDecorationId: String?,
    profileFrameId: String?,
    modifier: Modifier = Modifier
) {
    // The outer box spans the full width but centers the dock, so the glass pill is only as wide
    // as its tabs. Its bottom edge sits 12 dp above the navigation bar.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(bottom = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        // iosGlass is applied before the 6 dp padding, so the glass surface includes that padding
        // around the tabs.
        Row(
            modifier = Modifier
                .iosGlass(shape = ottPillShape, elevation = 12.dp)
                .padding(horizontal = 6.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A tab is selected only when active equals its route exactly; an active value that
            // matches no route leaves every tab unselected.
            dockTabs.forEach { tab ->
                val selected = active == tab.route
                val tint = if (selected) ottPrimary else ottTextSecondary
                // clip comes before background so the selected highlight is pill-shaped. clickable
                // comes before padding so the touch area includes the 12/6 dp padding.
                Column(
                    modifier = Modifier
                        .clip(ottPillShape)
                        .background(if (selected) Color(0x22FFFFFF) else Color.Transparent)
                        .clickable { onTabClick(tab.route) }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The avatar replaces the icon only on the profile tab and only for a
                    // non-blank URL; null or blank falls back to the person icon.
                    if (tab.route == "profile" && !profileAvatar.isNullOrBlank()) {
                        // Decoration and frame renderers are not in the build yet, so the plain
                        // avatar is shown; profileDecorationId and profileFrameId are kept for them.
                        AsyncImage(
                            model = profileAvatar,
                            contentDescription = tab.label,
                            modifier = Modifier
                                .size(22.dp)
                                .clip(CircleShape)
                                .border(1.dp, if (selected) ottPrimary else Color(0x40FFFFFF), CircleShape),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        // No content description, because the label text right below already names
                        // the tab.
                        Icon(tab.icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = tint)
                    }
                    Spacer(Modifier.height(2.dp))
                    // The label takes the same tint as the icon and is bold only when the tab is
                    // selected.
                    Text(tab.label, color = tint, fontSize = 10.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium)
                }
            }
        }
    }
}

/*
 * Exercises ProfileScreen and the screens it leads to, in a tall Robolectric window. Before each
 * test, setUp installs a Coil loader with service-loaded fetchers off and creates a fresh view
 * model. Profile() wires every navigation callback to append a tag to `opened`, so a test can
 * assert which routes fired and in what order. Most tests seed view-model state, compose the
 * screen, and use scrollTo to bring a row on screen before clicking it. They then read the result
 * back from the view model, its storage or UserPreferences. Composables with their own parameters,
 * such as the pickers and the closet, are set as content directly.
 */
package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.hostComponentActivity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.core.app.ActivityOptionsCompat
import com.ixnonex.aniverse.data.supabase.AuthState
import com.ixnonex.aniverse.notifications.LocalSupabase
import java.io.File
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.serviceLoaderEnabled
import com.ixnonex.aniverse.data.ActivityTimeStats
import com.ixnonex.aniverse.data.AvatarBannerRepository
import com.ixnonex.aniverse.data.LevelAndStreakSystem
import com.ixnonex.aniverse.data.TimeSpentRecord
import com.ixnonex.aniverse.data.UserProfile
import com.ixnonex.aniverse.data.decorations.ZenkaiDecorationCatalog
import com.ixnonex.aniverse.ui.theme.AnimeTheme
import com.ixnonex.aniverse.util.UserPreferences
import com.ixnonex.aniverse.viewmodel.MainViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A tall window keeps the long profile sections on screen, so clicks land on their nodes.
@Config(qualifiers = "w411dp-h2400dp")
@RunWith(RobolectricTestRunner::class)
class ProfileScreensTest {
    /**
     * The content is hosted in the rule's default activity, so the tests reach the application
     * through RuntimeEnvironment rather than an activity.
     */
    val rule = createComposeRule()

    /**
     * hostComponentActivity wraps the compose rule, so its setup runs first and its teardown last.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hostComponentActivity).around(rule)

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Assigned in setUp. The avatar-upload test assigns it again after creating its LocalSupabase
     * back end, so the new model is built with that back end already in place.
     */
    private lateinit var vm: MainViewModel
    /**
     * Tags in the order the callbacks fire. JUnit builds a new instance for each test method, so
     * the list starts empty in every test.
     */
    private val opened = mutableListOf<String>()

    @Before
    fun setUp() {
        // No network fetcher: images stay blank instead of reaching their hosts.
        SingletonImageLoader.setUnsafe(ImageLoader.Builder(app).serviceLoaderEnabled(false).build())
        // A new model per test, so profile, settings and time records set by one test are not read
        // by another.
        vm = MainViewModel(app)
    }

    private fun showProfile() = rule.setContent { Profile() }

    @androidx.compose.runtime.Composable
    private fun Profile() {
        // Callbacks with an argument put it in their tag: for example, opening the player for
        // title 21 at episode 3 records "player:21:3".
        ProfileScreen(
            model = vm,
            onAnimeClick = { opened += "anime:$it" },
            onPlayerOpen = { id, ep -> opened += "player:$id:$ep" },
            onMangaClick = { opened += "manga:$it" },
            onWatchlistManga = { opened += "watchlist:manga" },
            onWatchlistNovel = { opened += "watchlist:novel" },
            onHomeTab = { opened += "home" },
            onWatchlist = { opened += "watchlist" },
            onLogin = { opened += "login" },
            onAvatarPicker = { opened += "avatar_picker" },
            onBannerPicker = { opened += "banner_picker" },
            onDecorations = { opened += "decorations" },
            onNotifications = { opened += "notifications" },
            onCommunityRankings = { opened += "community_rankings" },
            onPublicProfile = { opened += "public_profile:$it" }
        )
    }

    private fun scrollTo(text: String) {
        // Uses the first node that can scroll to a child, which is expected to be the profile's
        // outer list.
        rule.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text))
    }

    @Test
    fun profileShowsLevelExpStreakAndTimeSpentPerTab() {
        // Seeds 650 EXP before composing, so the first frame already shows the level derived from
        // it.
        vm.updateUserProfile(UserProfile(displayName = "Kai", exp = 650))
        vm.timeSpentRecord = TimeSpentRecord(daily = ActivityTimeStats(animeSeconds = 3725), weekly = ActivityTimeStats(mangaSeconds = 7200))
        showProfile()
        rule.waitForIdle()
        // The expected labels are derived through LevelAndStreakSystem from the exp the model
        // holds, so they follow its level thresholds instead of fixed numbers.
        val exp = vm.userProfile.exp
        val level = LevelAndStreakSystem.calculateLevel(exp)
        rule.onNodeWithText("Level $level").assertExists()
        rule.onNodeWithText("$exp / ${LevelAndStreakSystem.expForNextLevel(level)} EXP").assertExists()
        rule.onNodeWithText("🔥 ${vm.userProfile.streakCount} day streak", substring = true).assertExists()
        scrollTo("Today's Activity")
        // 3725 s of anime today is 1 h, 2 min and 5 s, shown as "1h 2m" without the seconds.
        rule.onNodeWithText("1h 2m").assertExists()
        rule.onNodeWithText("This Week").performClick()
        rule.onNodeWithText("Weekly Reset Tracker").assertExists()
        // After switching to the week tab, the 7200 manga seconds show as "2h 0m".
        rule.onNodeWithText("2h 0m").assertExists()
    }

    @Test
    fun rankTagToggleEquipsThenUnequipsAndClosesTheSheet() {
        val tag = LevelAndStreakSystem.getUnlockedTags(1, 1).first()
        val sheet = androidx.compose.runtime.mutableStateOf(true)
        // EquipCustomTagToggle returns an action, invoked here without any composition. With "not
        // equipped" (false), it sets the tag's title as the custom tag and closes the sheet. With
        // true, it clears the tag.
        EquipCustomTagToggle(false, vm, tag, sheet)()
        assertEquals(tag.title, vm.userProfile.customTag)
        assertFalse(sheet.value)
        EquipCustomTagToggle(true, vm, tag, sheet)()
        assertNull(vm.userProfile.customTag)
    }

    @Test
    fun profileButtonsOpenTheirRoutes() {
        showProfile()
        scrollTo("Decorations")
        rule.onNodeWithText("Decorations").performClick()
        rule.onNodeWithText("Banner").performClick()
        rule.onNodeWithText("Avatar").performClick()
        rule.onNodeWithText("Watchlist").performClick()
        rule.onNodeWithText("Sign In").performClick()
        rule.onNodeWithContentDescription("Notifications").performClick()
        rule.onNodeWithContentDescription("Home").performClick()
        // The expected list has the same order as the clicks. "Sign In" shows because this model
        // has no logged-in user.
        assertEquals(listOf("decorations", "banner_picker", "avatar_picker", "watchlist", "login", "notifications", "home"), opened)
    }

    @Test
    fun settingsSetThemeMotionRefreshPlaybackAndPrivacy() {
        showProfile()
        // The second theme entry; its title is the button clicked below.
        val theme = AnimeTheme.entries[1]
        scrollTo("Reduced Motion")
        rule.onNodeWithText(theme.title).performClick()
        rule.onNodeWithText("Reduced Motion").performClick()
        rule.onNodeWithText("Power Saving").performClick()
        rule.onNodeWithText("120 Hz").performClick()
        scrollTo("Play Embed")
        // The assertion further down only checks that the model and storage agree on auto-play
        // next, because this test does not fix its starting value.
        rule.onNodeWithText("Auto-Play Next Episode").performClick()
        rule.onNodeWithText("Play Embed").performClick()
        scrollTo("Private Novels")
        rule.onNodeWithText("Private Watchlist").performClick()
        rule.onNodeWithText("Private Novels").performClick()
        rule.waitForIdle()
        val s = vm.storage.getThemeSettings()
        assertEquals(theme, s.theme)
        assertTrue(s.isReducedMotionEnabled && s.isPowerSavingEnabled)
        assertEquals(120, s.preferredRefreshRate)
        assertTrue(vm.isPlayEmbed)
        assertEquals(vm.isAutoPlayNext, vm.storage.isAutoPlayNext())
        assertTrue(vm.userProfile.isWatchlistPrivate && vm.userProfile.isNovelPrivate)
        // Manga privacy is never clicked, so it stays off while the two rows clicked turn on.
        assertFalse(vm.userProfile.isMangaPrivate)
    }

    @Test
    fun resetTimeStatsZeroesTheRecord() {
        // Seeds 999 s of all-time anime, so a reset shows as a change to 0.
        vm.timeSpentRecord = TimeSpentRecord(allTime = ActivityTimeStats(animeSeconds = 999))
        showProfile()
        scrollTo("Reset Time Stats")
        rule.onNodeWithText("Reset Time Stats").performClick()
        rule.waitForIdle()
        // Run work posted to the main looper by the reset before reading the record.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(0L, vm.timeSpentRecord.allTime.totalSeconds)
    }

    @Test
    fun uploadNoticeThenPickedImageIsCroppedAndUploadedAsTheAvatar() {
        // The fake back end answers a storage POST with an object key and every other call with
        // 200 and an empty JSON array.
        val backEnd = LocalSupabase { call -> if (call.startsWith("POST /storage")) 200 to """{"Id":"f1","Key":"avatars/u1/a.png"}""" else 200 to "[]" }
        vm = MainViewModel(app)
        // Logged in as user u1, whose id appears in the upload path checked below.
        vm.authState = AuthState.LoggedIn("u1", "u1@x.y")
        val image = File(app.cacheDir, "pick.png").apply {
            // A 64 × 64 PNG in the cache directory, which serves as the picked image.
            outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // The system picker answers at once with the image.
        val registry = object : ActivityResultRegistry() {
            // Whatever the contract, every launch is answered at once with the image's file Uri.
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, Uri.fromFile(image))
            }
        }
        val owner = object : ActivityResultRegistryOwner { override val activityResultRegistry = registry }
        // Screens that register launchers through LocalActivityResultRegistryOwner get this
        // registry instead of the activity's.
        rule.setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) { Profile() } }
        rule.onNodeWithText("Upload Avatar").performClick()
        rule.onNodeWithText("I Understand").performClick()
        // After the notice is acknowledged and OK is tapped, the picker launched through the
        // registry returns the image at once.
        rule.onNodeWithText("OK").performClick()
        // The crop runs off the main thread; the upload resumes on the main looper.
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); vm.community.avatarUploadStatus.let { it != null && it != "Uploading…" } }
        // Closed before the asserts, which then check the calls it recorded.
        backEnd.close()
        assertEquals("Uploaded", vm.community.avatarUploadStatus)
        // The upload path starts with the avatars bucket and the user's id.
        assertTrue(backEnd.has("POST /storage/v1/object/avatars/u1/"))
        assertTrue(vm.userProfile.avatarUrl.endsWith(".png"))
    }

    @Test
    fun avatarPickerReportsTheTypedUrl() {
        var picked: String? = null
        rule.setContent { AvatarPickerScreen(currentUrl = "old", onPick = { picked = it }, onBack = {}) }
        // The typed URL replaces currentUrl "old" in what onPick reports.
        rule.onNodeWithText("Or enter custom image URL...").performTextInput("https://img/new.png")
        rule.onNodeWithText("Confirm Selection").performClick()
        assertEquals("https://img/new.png", picked)
    }

    @Test
    fun bannerPickerAppliesAndConfirmsAPreviewedBanner() {
        val banners = AvatarBannerRepository.getBanners(app)
        var picked: String? = null
        rule.setContent { BannerPickerScreen(currentUrl = "", onPick = { picked = it }, onBack = {}, model = vm) }
        // The first banner's Apply sets it on the profile at once; Confirm then reports the same
        // URL through onPick.
        rule.onAllNodesWithText("Apply")[0].performClick()
        rule.waitForIdle()
        assertEquals(banners.first().url, vm.userProfile.bannerUrl)
        rule.onNodeWithText("Confirm Selection").performClick()
        assertEquals(banners.first().url, picked)
    }

    @Test
    fun closetEquipsUnequipsAndFiltersByRarity() {
        val first = ZenkaiDecorationCatalog.ALL_ITEMS.first()
        rule.setContent { DecorationClosetScreen(model = vm, onBack = {}) }
        // The first Equip button is expected to belong to the catalogue's first item.
        rule.onAllNodesWithText("Equip")[0].performClick()
        rule.waitForIdle()
        assertEquals(first.id, vm.userProfile.avatarDecorationId)
        rule.onAllNodesWithText("Unequip")[0].performClick()
        rule.waitForIdle()
        assertNull(vm.userProfile.avatarDecorationId)

        // An item of a different rarity; selecting its rarity filter must hide the first item.
        val other = ZenkaiDecorationCatalog.ALL_ITEMS.first { it.rarity != first.rarity }
        rule.onNodeWithText(other.rarity.label).performClick()
        rule.onNodeWithText(first.name).assertDoesNotExist()
    }

    @Test
    fun playbackLanguageAndCaptionDefaultsPersist() = runBlocking {
        UserPreferences.saveSubLanguage(app, "Japanese")
        UserPreferences.saveCaptionsEnabled(app, false)
        UserPreferences.savePreferredQuality(app, 720, "720p")
        assertEquals("Japanese", UserPreferences.getSubLanguage(app).first())
        assertFalse(UserPreferences.getCaptionsEnabled(app).first())
        // savePreferredQuality stores the height and its label; only the height is read back here.
        assertEquals(720, UserPreferences.getPreferredQualityHeight(app).first())
    }
}

package com.ixnonex.aniverse.ui.screens

import com.ixnonex.aniverse.hostComponentActivity
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.ixnonex.aniverse.data.FakeHttp
import com.ixnonex.aniverse.viewmodel.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * In the default window: with a size qualifier, Robolectric never idles a dialog that holds
 * text fields (robolectric/robolectric#8460), so this stays out of ProfileScreensTest.
 */
@RunWith(RobolectricTestRunner::class)
class ProfileEditorTest {
    val rule = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hostComponentActivity).around(rule)

    // Edit Profile saves the name, username, bio, bio font and the favourite picked from an AniList search.
    @Test
    fun editProfileSavesNameUsernameBioFontAndFavourite() {
        val vm = MainViewModel(RuntimeEnvironment.getApplication())
        FakeHttp("graphql.anilist.co" to """{"data":{"Page":{"media":[{"id":5114,"title":{"romaji":"Fullmetal Alchemist"},"coverImage":{"large":"c"}}]}}}""")
            .installIn(vm.repo)
        rule.setContent {
            ProfileScreen(vm, {}, { _, _ -> }, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {})
        }
        rule.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("Edit Profile"))
        rule.onNodeWithText("Edit Profile").performClick()
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement("Kaori")
        fields[1].performTextReplacement("kaori_m")
        fields[2].performTextReplacement("Violinist.")
        // Rows low in the dialog are clicked by their action: in the small default window a touch misses them.
        rule.onNodeWithText("Cyberpunk").performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithText("Search & Pick Favorite Anime").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Fullmetal Alchemist").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Fullmetal Alchemist").performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithText("Save Changes").performClick()
        rule.runOnIdle {
            val p = vm.userProfile
            assertEquals(listOf("Kaori", "kaori_m", "Violinist.", "cyber"), listOf(p.displayName, p.username, p.bio, p.bioFont))
            assertTrue(p.favoriteAnime.startsWith("5114|Fullmetal Alchemist|c|"))
        }
    }
}

/*
 * Two Robolectric tests with native graphics. One composes ThemeEngineProvider inside MainActivity
 * and captures what the lower-case composition locals expose. The other resolves every bundled
 * font family to a platform Typeface.
 */
package com.ixnonex.aniverse.ui.theme

import android.content.Context
import android.graphics.Typeface
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.test.core.app.ApplicationProvider
import com.ixnonex.aniverse.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThemeTokensTest {
    // AnimeLiquidLoader and GlassmorphicUtils read the chosen theme through the lower-case names.
    @Test
    fun localsReadWhatThemeEngineProviderProvides() {
        val settings = ThemeSettings(theme = AnimeTheme.SUKUNA_MALEVOLENT, isPowerSavingEnabled = true)
        var colors: ThemeColors? = null
        var read: ThemeSettings? = null
        // setContent replaces the activity's content. The locals are copied into outer variables
        // during composition.
        Robolectric.buildActivity(MainActivity::class.java).setup().get().setContent {
            ThemeEngineProvider(settings) {
                colors = localThemeColors.current
                read = localThemeSettings.current
            }
        }
        // Draining the main looper lets composition run before the captured values are asserted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(getThemeColors(AnimeTheme.SUKUNA_MALEVOLENT), colors)
        assertEquals(settings, read)
    }

    // Each bundled font file must load as a typeface; a broken or misnamed file throws here.
    @Test
    fun bundledFontFamiliesLoad() {
        // resolve returns a State, and its value must be an actual Typeface.
        val resolver = createFontFamilyResolver(ApplicationProvider.getApplicationContext<Context>())
        listOf(
            zenkaiFontFamily, orbitronFontFamily, cinzelFontFamily, kaushanFontFamily, caveatFontFamily,
            playfairFontFamily, pressStartFontFamily, righteousFontFamily, bangersFontFamily
        ).forEach { assertTrue(resolver.resolve(it).value is Typeface) }
    }
}

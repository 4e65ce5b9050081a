/*
 * Renders one MangaCard from a horizontal rail's list by index through MangaCardView. Unlike the
 * bookmark content, the list already holds MangaCard values, so the card is passed on unchanged.
 * The click handler is a remembered lambda that reports card.id to onCardClick and is rebuilt only
 * when the handler or the card changes.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.ixnonex.aniverse.data.manga.MangaCard
import com.ixnonex.aniverse.ui.components.MangaCardView

// Content of one card in a horizontal rail.
class MangaHorizontalRailItemContent(
    private val items: List<MangaCard>,
    private val onCardClick: (String) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @OptIn(InternalComposeApi::class)
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // dirty starts from the caller's flags, and bits are only added for the arguments the
        // caller left undetermined.
        var dirty = changed
        // For index, 0x20 means changed and 0x10 means the same.
        if (changed and 0x6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // The second argument passes bit 0x1 of dirty through to the composer together with the
        // skip test.
        if (composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 0x1)) {
            if (isTraceInProgress()) {
                // Tracing is bracketed by isTraceInProgress on both ends, so start and end events
                // always come in pairs.
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            val card = items[index]
            composer.startReplaceGroup(1140840029)
            sourceInformation(composer, "CN(card)*736@25567L24,736@25530L62:MangaHomeScreen.kt#jrdzm6")
            sourceInformationMarkerStart(composer, -1210123552, "CC(remember):MangaHomeScreen.kt#9igjgp")
            // Changes are compared against the card itself, not only its id, so any change to the
            // card replaces the lambda.
            val invalid = composer.changed(onCardClick) or composer.changed(card)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Companion.Empty) {
                // The lambda reads card.id when it is clicked, using the card captured when it was
                // stored.
                val value = { onCardClick(card.id) }
                composer.updateRememberedValue(value)
                remembered = value
            }
            val onClick = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)
            // The trailing 0 sends MangaCardView no change bits.
            MangaCardView(card, onClick, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}

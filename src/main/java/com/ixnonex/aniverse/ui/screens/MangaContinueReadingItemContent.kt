/*
 * Renders one reading-history entry in a lazy list as a MangaContinueCard. Two click lambdas are
 * kept in consecutive remembered slots: one opens the manga by mangaId, and the other resumes it
 * at chapterId. The slots are read by position, so the two remember blocks must stay in the same
 * order on every run, or each would read the other's stored lambda.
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
import com.ixnonex.aniverse.data.manga.MangaHistoryItem
import com.ixnonex.aniverse.ui.components.MangaContinueCard

// Content of one continue-reading card in the lazy list.
class MangaContinueReadingItemContent(
    private val items: List<MangaHistoryItem>,
    private val onCardClick: (String) -> Unit,
    private val onResumeClick: (String, String) -> Unit,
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
        var dirty = changed
        if (changed and 0x6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // Worked example: with changed 0, an unchanged scope adds 0x2 and an unchanged index adds
        // 0x10. That gives dirty 0x12, and 0x12 and 0x93 is 0x12, which is not 0x92, so the body
        // is still requested. Skipping needs the caller to set 0x80.
        if (composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // An index outside items throws here, before any group is started.
            val item = items[index]
            composer.startReplaceGroup(-1516919590)
            sourceInformation(composer, "CN(item)*419@14941L29,420@15003L47,417@14859L209:MangaHomeScreen.kt#jrdzm6")
            sourceInformationMarkerStart(composer, -1018761771, "CC(remember):MangaHomeScreen.kt#9igjgp")
            // The lambda is recreated if onCardClick or the history entry changed, or if this slot
            // has never been filled.
            val invalid = composer.changed(onCardClick) or composer.changed(item)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Companion.Empty) {
                val value = { onCardClick(item.mangaId) }
                composer.updateRememberedValue(value)
                remembered = value
            }
            val onClick = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)
            // The second remember reads the next slot after the first one, so it depends on the
            // first block having run just before it.
            sourceInformationMarkerStart(composer, -1018759769, "CC(remember):MangaHomeScreen.kt#9igjgp")
            // The resume lambda depends on the item because it captures both mangaId and
            // chapterId.
            val invalid1 = composer.changed(onResumeClick) or composer.changed(item)
            var remembered1 = composer.rememberedValue()
            if (invalid1 || remembered1 === Composer.Companion.Empty) {
                val value1 = { onResumeClick(item.mangaId, item.chapterId) }
                composer.updateRememberedValue(value1)
                remembered1 = value1
            }
            val onResume = remembered1 as () -> Unit
            sourceInformationMarkerEnd(composer)
            // The trailing 0 passes no change bits, so none of the arguments is marked as
            // known-same or known-different.
            MangaContinueCard(item, onClick, onResume, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // A skipped run leaves the previous card and its remembered lambdas untouched.
            composer.skipToGroupEnd()
        }
    }
}

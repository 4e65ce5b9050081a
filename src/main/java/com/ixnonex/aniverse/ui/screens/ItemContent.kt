package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.ixnonex.aniverse.data.supabase.CloudWatchlistItem

/**
 * Renders one public watchlist card per index. A click hands that item to onAnimeClick.
 */
class ItemContent(
    private val items: List<CloudWatchlistItem>,
    private val onAnimeClick: (CloudWatchlistItem) -> Unit
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Dirty flags: scope and index are checked for changes unless the caller already knows their state
        var dirty = changed
        if (changed and 0b0110 == 0) dirty = dirty or if (composer.changed(scope)) 0b0100 else 0b0010
        if (changed and 0b00110000 == 0) dirty = dirty or if (composer.changed(index)) 0b00100000 else 0b00010000
        // When the flags show scope and index unchanged, the body is skipped and the previous card
        // is kept.
        if (composer.shouldExecute(
                dirty and 0b10010011 != 0b10010010,
                dirty and 0b00000001
            )
        ) {
            if (isTraceInProgress())
                    traceEventStart(
                        802480018,
                        dirty,
                        -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                    )
            val item = items[index]
            composer.startReplaceGroup(-477409412)
            sourceInformation(composer, "CN(item)*1045@52337L38,1043@52245L152:PublicProfileScreen.kt#jrdzm6")
            sourceInformationMarkerStart(composer, -1400870795, "CC(remember):PublicProfileScreen.kt#9igjgp")
            // changedInstance compares by identity, so a new but equal item still rebuilds the
            // click action and a click never opens a stale item.
            val invalid = composer.changed(onAnimeClick) or composer.changedInstance(item)
            var remembered = composer.rememberedValue()
            if (invalid or (remembered === Composer.Companion.Empty)) {
                remembered = OpenAnimeAction(onAnimeClick, item)
                composer.updateRememberedValue(remembered)
            }
            // The cast relies on this slot holding the OpenAnimeAction stored just above.
            val onClick = remembered as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            PublicWatchlistCard(
                item = item,
                onClick = onClick
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
            return
        }
        composer.skipToGroupEnd()
    }
}

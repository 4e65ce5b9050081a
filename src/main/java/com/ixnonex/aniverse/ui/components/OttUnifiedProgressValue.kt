/*
 * Reads the held meta's progressFloat each time it is invoked.
 */
package com.ixnonex.aniverse.ui.components

internal class OttUnifiedProgressValue(
    private val meta: HistoryDisplayMeta
) : () -> Float {
    override fun invoke(): Float = meta.progressFloat
}

package com.ixnonex.aniverse.player

import java.util.Comparator

// Orders quality tracks by height, tallest first.
class QualityTrackHeightComparator : Comparator<QualityTrackInfo> {
    override fun compare(a: QualityTrackInfo, b: QualityTrackInfo): Int {
        // Swapping the arguments gives descending order; tracks of equal height compare as zero.
        return b.height.compareTo(a.height)
    }
}

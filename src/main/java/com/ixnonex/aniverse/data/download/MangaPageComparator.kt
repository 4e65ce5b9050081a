/*
 * Sorts page files numerically by the number after a "page_" prefix, so page_2 comes before
 * page_10.
 */
package com.ixnonex.aniverse.data.download

import java.io.File
import java.util.Comparator

class MangaPageComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        // A name that does not parse as an integer sorts as page 0.
        val numA = a.nameWithoutExtension.removePrefix("page_").toIntOrNull() ?: 0
        val numB = b.nameWithoutExtension.removePrefix("page_").toIntOrNull() ?: 0
        return (numA.compareTo(numB))
    }
}

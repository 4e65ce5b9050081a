/*
 * Lists four page styles, each carrying a readable label in displayName.
 */
package com.ixnonex.aniverse.data.novel

enum class NovelPageStyle(val displayName: String) {
    PLAIN("Plain Paper"),
    LINED("Lined Notebook"),
    /**
     * The constant name CRACKED differs from its label, so code matching by name must use CRACKED.
     */
    CRACKED("Antique Parchment"),
    DECKLED("Vintage Book")
}

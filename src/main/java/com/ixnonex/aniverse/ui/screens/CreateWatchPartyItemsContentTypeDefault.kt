package com.ixnonex.aniverse.ui.screens

/** Default content type for the create-party search items: always none. */
internal object CreateWatchPartyItemsContentTypeDefault : (Any?) -> Any? {
    /**
     * Null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}

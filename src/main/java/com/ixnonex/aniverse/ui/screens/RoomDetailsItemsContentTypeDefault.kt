package com.ixnonex.aniverse.ui.screens

/** Default content type for the room details items: always none. */
internal object RoomDetailsItemsContentTypeDefault : (Any?) -> Any? {
    /**
     * Null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}

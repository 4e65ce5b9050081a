package com.ixnonex.aniverse.ui.screens

/** Default content type for the host episode items: always none. */
internal object HostPlaybackEpisodeItemsContentTypeDefault : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}

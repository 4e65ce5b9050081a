/*
 * Holds the app's built-in provider catalogue, the fixed filter and sort option lists, and getters
 * for the provider lists currently in effect. DEFAULT_STATIC_PROVIDERS groups Provider entries by
 * id suffix. The first six are direct-stream entries. The rest are embed-only entries whose
 * patterns carry placeholders such as {mal_id}, {anilist_id}, {tmdb_id}, {slug} and {episode},
 * which Provider.url fills in. The id matters beyond identity, because Provider.isDub and
 * Provider.isMulti are read from it, and display names repeat across entries (three are "HD-1").
 * The four getters have no backing field and call DynamicConfigManager on every read.
 */
package com.ixnonex.aniverse.data

import com.ixnonex.aniverse.data.config.DynamicConfigManager

// 🔥 Default static providers
val DEFAULT_STATIC_PROVIDERS = listOf(
    Provider("hd-1-sub", "HD-1", "https://anikoto.to", "Direct HD", isDirectStream = true),
    Provider("hd-2-sub", "HD-2", "https://reanime.to", "Direct HD", isDirectStream = true),
    Provider("hd-1-dub", "HD-1", "https://anikoto.to", "Direct HD", isDirectStream = true),
    Provider("hd-2-dub", "HD-2", "https://reanime.to", "Direct HD", isDirectStream = true),
    Provider("hd-1-multi", "HD-1", "https://animesalt.cx", "Multi-Audio", isDirectStream = true, isMultiAudio = true),
    Provider("hd-2-multi", "HD-2", "https://animedekho.app", "Multi-Audio", isDirectStream = true, isMultiAudio = true),

    // SUB
    Provider("zokoanime-sub", "ZokoAnime", "https://zokoanime.video/stream/mal/{mal_id}/{episode}/sub?color=35d5bf", "Embed HD", isEmbedOnly = true),
    Provider("tryembed-sub", "TryEmbed", "https://tryembed.us.cc/embed/anime/mal/{mal_id}/{episode}/sub?skin=silicon&autoSkip=true", "Embed HD", isEmbedOnly = true),
    Provider("megaplay-sub", "Megaplay", "https://megaplay.buzz/stream/mal/{mal_id}/{episode}/sub?autonext=1&autoskip=1", "Embed HD", isEmbedOnly = true),
    Provider("megaplay-s2-sub", "Vidstream", "https://megaplay.buzz/stream/mal/{mal_id}/{episode}/sub?server=vidstream&autonext=1&autoskip=1", "Megaplay S2", isEmbedOnly = true),
    Provider("vidnest-anime-sub", "Vidnest", "https://vidnest.fun/anime/{id}/{e}/sub", "Embed HD", isEmbedOnly = true),
    Provider("recloud-sub", "ReCloud", "https://cdn.4animo.xyz/embed/hd-2/ani/{anilist_id}/{episode}/sub?k=1", "Embed HD", isEmbedOnly = true),
    Provider("yumezone-megaplay-sub", "YumeZone", "https://yumezone.qzz.io/embed/megaplay/ani/{anilist_id}/{episode}/sub", "Embed HD", isEmbedOnly = true),
    Provider("vidzee-sub", "Captain America", "https://player.vidzee.wtf/embed/tv/{tmdb_id}/1/{episode}?lang=en", "TMDB Embed", isEmbedOnly = true),
    Provider("vidlove-sub", "Hawkeye", "https://player.vidlove.cc/embed/tv/{tmdb_id}/1/{episode}", "TMDB Embed", isEmbedOnly = true),
    Provider("1embed-sub", "Spider-Man", "https://1embed.cc/embed/tv/{tmdb_id}/1/{episode}", "TMDB Embed", isEmbedOnly = true),
    Provider("cinemaos-sub", "Scarlet Witch", "https://cinemaos.tech/player/{tmdb_id}/1/{episode}?lang=en", "TMDB Embed", isEmbedOnly = true),
    Provider("2embed-sub", "2Embed", "https://www.2embed.stream/embed/tv/{tmdb_id}/1/{episode}", "TMDB Embed", isEmbedOnly = true),

    // DUB
    Provider("zokoanime-dub", "ZokoAnime Dub", "https://zokoanime.video/stream/mal/{mal_id}/{episode}/dub?color=35d5bf", "Embed HD", isEmbedOnly = true),
    Provider("tryembed-dub", "TryEmbed Dub", "https://tryembed.us.cc/embed/anime/mal/{mal_id}/{episode}/dub?skin=silicon&autoSkip=true", "Embed HD", isEmbedOnly = true),
    Provider("megaplay-dub", "Megaplay Dub", "https://megaplay.buzz/stream/mal/{mal_id}/{episode}/dub?autonext=1&autoskip=1", "Embed HD", isEmbedOnly = true),
    Provider("megaplay-s2-dub", "Vidstream Dub", "https://megaplay.buzz/stream/mal/{mal_id}/{episode}/dub?server=vidstream&autonext=1&autoskip=1", "Megaplay S2", isEmbedOnly = true),
    Provider("vidnest-anime-dub", "Vidnest Dub", "https://vidnest.fun/anime/{id}/{e}/dub", "Embed HD", isEmbedOnly = true),
    Provider("recloud-dub", "ReCloud Dub", "https://cdn.4animo.xyz/embed/hd-2/ani/{anilist_id}/{episode}/dub?k=1", "Embed HD", isEmbedOnly = true),
    Provider("yumezone-megaplay-dub", "YumeZone Dub", "https://yumezone.qzz.io/embed/megaplay/ani/{anilist_id}/{episode}/dub", "Embed HD", isEmbedOnly = true),
    Provider("vidzee-dub", "Captain America Dub", "https://player.vidzee.wtf/embed/tv/{tmdb_id}/1/{episode}?lang=en", "TMDB Dub", isEmbedOnly = true),
    Provider("cinemaos-dub", "Scarlet Witch Dub", "https://cinemaos.tech/player/{tmdb_id}/1/{episode}?lang=en", "TMDB Dub", isEmbedOnly = true),
    Provider("2embed-dub", "2Embed Dub", "https://www.2embed.stream/embed/tv/{tmdb_id}/1/{episode}", "TMDB Embed", isEmbedOnly = true),

    // MULTI
    Provider("animesalt-mystream-multi", "HD-1", "https://animesalt.cx/episode/{slug}/?server=mystream", "Multi-Audio", isEmbedOnly = true, isMultiAudio = true),
    Provider("vidzee-multi", "Captain America", "https://player.vidzee.wtf/embed/tv/{tmdb_id}/1/{episode}?lang=en", "TMDB Multi", isEmbedOnly = true, isMultiAudio = true),
    Provider("vidlove-multi", "Hawkeye", "https://player.vidlove.cc/embed/tv/{tmdb_id}/1/{episode}", "TMDB Multi", isEmbedOnly = true, isMultiAudio = true),
    Provider("1embed-multi", "Spider-Man", "https://1embed.cc/embed/tv/{tmdb_id}/1/{episode}", "TMDB Multi", isEmbedOnly = true, isMultiAudio = true),
    Provider("cinemaos-multi", "Scarlet Witch", "https://cinemaos.tech/player/{tmdb_id}/1/{episode}?lang=en", "TMDB Multi", isEmbedOnly = true, isMultiAudio = true)
)

/**
 * Genre filter choices. "All" sits at index 0 as an ordinary string next to 26 named genres.
 * Entries such as "Slice of Life" and "Rom-Com" contain spaces and hyphens as written. Only the
 * first twenty follow alphabetical order.
 */
val GENRES_LIST = listOf("All", "Action", "Adventure", "Comedy", "Drama", "Ecchi", "Fantasy", "Horror", "Mahou Shoujo", "Mecha", "Music", "Mystery", "Psychological", "Romance", "Rom-Com", "Sci-Fi", "Slice of Life", "Sports", "Supernatural", "Thriller", "Isekai", "Demons", "Magic", "School", "Harem", "Martial Arts", "Vampire")
/**
 * Status choices, again led by "All". The three others are display labels with spaces, not
 * identifiers.
 */
val STATUS_LIST = listOf("All", "Airing", "Finished", "Not Yet Released")
/**
 * Sort choices carry no "All" entry, so index 0 here is "Popular" rather than a catch-all.
 */
val SORT_LIST = listOf("Popular", "Trending", "Top Rated", "Recently Updated", "Newest")

// Current provider lists, read from DynamicConfigManager on each access
val ALL_PROVIDERS get() = DynamicConfigManager.getCurrentProviders()
/**
 * Like ALL_PROVIDERS, this is evaluated on each access. Reading it twice calls
 * getCurrentSubProviders twice, and nothing in this file caches the result.
 */
val SUB_PROVIDERS get() = DynamicConfigManager.getCurrentSubProviders()
/**
 * The dub list comes from its own manager call. It is not derived here by filtering ALL_PROVIDERS
 * with Provider.isDub.
 */
val DUB_PROVIDERS get() = DynamicConfigManager.getCurrentDubProviders()
/**
 * Multi-audio list, also fetched per access. Static multi entries either set isMultiAudio or
 * contain "multi" in their id, and Provider.isMulti accepts either.
 */
val MULTI_PROVIDERS get() = DynamicConfigManager.getCurrentMultiProviders()

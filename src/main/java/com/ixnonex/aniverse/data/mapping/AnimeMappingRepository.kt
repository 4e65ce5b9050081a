/*
 * Turns a numeric anime id and an episode number into an episode candidate: a slug id, a season,
 * an episode number inside that season, and a list of slugs to try. A concurrent map from id
 * strings to mapping entries starts with hardcoded seeds. `init` then fills it from a bundled JSON
 * asset and starts a background sync that fetches JSON from two URLs in turn, replacing the list
 * for each key it parses. `resolveCandidate` reads the map, and for unmapped ids builds slugs from
 * a title through `cleanTitleForSlug`, `toSlug` and `normalizeSlug`.
 */
package com.ixnonex.aniverse.data.mapping

import android.content.Context
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object AnimeMappingRepository {
    private const val VERCEL_MAPPING_URL = "https://mapping.example/anime-mapping.json"

    private const val VERCEL_FALLBACK_URL = "https://mapping-fallback.example/api/anime-mapping.json"
    
    /**
     * Set only after the asset parses, so a failed parse lets a later `init` call read the asset
     * again and launch another sync.
     */
    private var isInitialized = false
    
    /**
     * Each remote attempt is bounded per URL: 8 seconds to connect and 12 seconds per read.
     */
    private val client = okhttp3.OkHttpClient.Builder()
        .connectTimeout(8, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(12, java.util.concurrent.TimeUnit.SECONDS)
        .build()
    
    /**
     * Becomes true only after a remote body of more than 500 characters has been parsed into the
     * cache.
     */
    private var isSyncedFromRemote = false
    
    /**
     * A concurrent map is used because the background sync writes while callers read. A parsed key
     * with at least one valid entry replaces the whole seeded list for that key.
     */
    private val mappingCache = java.util.concurrent.ConcurrentHashMap<String, List<AnimeMappingEntry>>().apply {
        // This key splits one `saltId` across four seasons by start episode. For episode 60, the
        // entry starting at 51 is chosen, which gives season 2, episode 10.
        put("918", listOf(
            AnimeMappingEntry("gintama", 1, 1, "gintama"),
            AnimeMappingEntry("gintama", 2, 51, "gintama"),
            AnimeMappingEntry("gintama", 3, 102, "gintama"),
            AnimeMappingEntry("gintama", 4, 115, "gintama")
        ))
        put("9969", listOf(
            AnimeMappingEntry("gintama", 2, 1, "gintama")
        ))
        put("15417", listOf(
            AnimeMappingEntry("gintama", 2, 1, "gintama")
        ))
        put("20996", listOf(
            AnimeMappingEntry("gintama", 3, 1, "gintama")
        ))
        put("97889", listOf(
            AnimeMappingEntry("gintama", 4, 1, "gintama")
        ))
        put("99712", listOf(
            AnimeMappingEntry("gintama", 5, 1, "gintama")
        ))
        put("100784", listOf(
            AnimeMappingEntry("gintama", 6, 1, "gintama")
        ))
        put("101925", listOf(
            AnimeMappingEntry("gintama", 6, 1, "gintama")
        ))

        // Entries with an `episodeOffset` shift episode numbers instead of counting from
        // `startEpisode`. Under "141534", episode 2 becomes 25.
        put("108465", listOf(
            AnimeMappingEntry("mushoku-tensei-jobless-reincarnation", 1, 1, "mushoku-tensei-jobless-reincarnation", episodeOffset = 0)
        ))
        put("127720", listOf(
            AnimeMappingEntry("mushoku-tensei-jobless-reincarnation", 1, 1, "mushoku-tensei-jobless-reincarnation", episodeOffset = 11)
        ))
        put("141534", listOf(
            AnimeMappingEntry("mushoku-tensei-jobless-reincarnation", 1, 1, "mushoku-tensei-jobless-reincarnation", episodeOffset = 23)
        ))
        put("146065", listOf(
            AnimeMappingEntry("mushoku-tensei-jobless-reincarnation", 2, 1, "mushoku-tensei-jobless-reincarnation", episodeOffset = 0)
        ))
        put("166873", listOf(
            AnimeMappingEntry("mushoku-tensei-jobless-reincarnation", 2, 1, "mushoku-tensei-jobless-reincarnation", episodeOffset = 13)
        ))
        put("178789", listOf(
            AnimeMappingEntry("mushoku-tensei-jobless-reincarnation", 3, 1, "mushoku-tensei-jobless-reincarnation", episodeOffset = 0)
        ))
    }

    fun init(context: Context) {
        if (isInitialized) return
        
        try {
            context.assets.open("anime-mapping.json").use { inputStream ->
                java.io.InputStreamReader(inputStream, Charsets.UTF_8).use { reader ->
                    val jsonString = reader.readText()
                    parseMappingJson(jsonString)
                }
            }
            isInitialized = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        // Launched whether or not the asset parsed, in a scope that nothing cancels, so each call
        // made before `isInitialized` is set starts another sync.
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
            syncRemoteMappings()
        }
    }

    /**
     * A top-level value may be an array of entry objects or a single object. Errors are rethrown
     * after printing, so `init` and `syncRemoteMappings` can catch them. Keys processed before a
     * failure stay written.
     */
    private fun parseMappingJson(jsonStr: String) {
        try {
            val jsonObject = org.json.JSONObject(jsonStr)
            val keys = jsonObject.keys()
            
            while (keys.hasNext()) {
                val key = keys.next()
                val entries = mutableListOf<AnimeMappingEntry>()
                
                val array = jsonObject.optJSONArray(key)
                if (array != null) {
                    for (i in 0 until array.length()) {
                        // Non-object array elements and entries with a blank `saltId` are skipped.
                        // A key with no valid entries keeps its previous list.
                        val obj = array.optJSONObject(i) ?: continue
                        val saltId = obj.optString("saltId")
                        if (saltId.isBlank()) continue
                        
                        // An explicit JSON null keeps season null, which `resolveCandidate` treats
                        // as a movie. A missing or non-numeric season becomes 1.
                        val season = if (obj.has("season") && obj.isNull("season")) null else obj.optInt("season", 1)
                        val startEpisode = if (obj.isNull("startEpisode")) 1 else obj.optInt("startEpisode", 1)
                        // `optString` yields an empty string for a missing field, so blank becomes
                        // null.
                        val dekhoSlug = obj.optString("dekhoSlug").takeIf { it.isNotBlank() }
                        val episodeOffset = obj.optInt("episodeOffset", 0)
                        
                        entries.add(AnimeMappingEntry(
                            saltId = saltId,
                            season = season,
                            startEpisode = startEpisode,
                            dekhoSlug = dekhoSlug,
                            episodeOffset = episodeOffset
                        ))
                    }
                } else {
                    // A value that is neither an array nor an object is skipped entirely.
                    val obj = jsonObject.optJSONObject(key) ?: continue
                    val saltId = obj.optString("saltId")
                    if (saltId.isBlank()) continue
                    
                    val season = if (obj.has("season") && obj.isNull("season")) null else obj.optInt("season", 1)
                    val startEpisode = if (obj.isNull("startEpisode")) 1 else obj.optInt("startEpisode", 1)
                    val dekhoSlug = obj.optString("dekhoSlug").takeIf { it.isNotBlank() }
                    val episodeOffset = obj.optInt("episodeOffset", 0)
                    
                    entries.add(AnimeMappingEntry(
                        saltId = saltId,
                        season = season,
                        startEpisode = startEpisode,
                        dekhoSlug = dekhoSlug,
                        episodeOffset = episodeOffset
                    ))
                }
                
                if (entries.isNotEmpty()) {
                    mappingCache[key] = entries
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }

    /**
     * Returns an empty list for an unknown id.
     */
    fun getEntries(anilistId: Int): List<AnimeMappingEntry> = mappingCache[anilistId.toString()] ?: emptyList()

    fun isMapped(anilistId: Int): Boolean = mappingCache.containsKey(anilistId.toString())

    /**
     * NFD splits accented letters so their marks can be stripped. For example, "Café & Friends'
     * Season 2" becomes "cafe-and-friends-season-2".
     */
    fun toSlug(title: String): String {
        val normalized = Normalizer.normalize(title, Normalizer.Form.NFD)
        return normalized
            .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
            .lowercase(Locale.US)
            .replace("&", " and ")
            .replace(Regex("['’`]"), "")
            .replace(Regex("[^a-z0-9]+"), "-")
            .replace(Regex("-+"), "-")
            .trim('-')
    }

    /**
     * Order matters because each rule strips only a trailing suffix. "Title Season 2 (2020)" loses
     * the year first, and only then does "Season 2" sit at the end to be removed. The last rule
     * drops everything from the first colon onward.
     */
    fun cleanTitleForSlug(title: String): String {
        var cleaned = title
        cleaned = cleaned.replace(Regex("\\s*\\(\\d{4}\\)\\s*$"), "")
        cleaned = cleaned.replace(Regex("\\s*Season\\s+\\d+\\s*$", RegexOption.IGNORE_CASE), "")
        cleaned = cleaned.replace(Regex("\\s*\\d+(?:st|nd|rd|th)\\s+season\\s*$", RegexOption.IGNORE_CASE), "")
        cleaned = cleaned.replace(Regex("\\s*Final Season\\s*$", RegexOption.IGNORE_CASE), "")
        cleaned = cleaned.replace(Regex("\\s*:\\s*Part\\s+\\d+\\s*$", RegexOption.IGNORE_CASE), "")
        cleaned = cleaned.replace(Regex("\\s*Part\\s+\\d+\\s*$", RegexOption.IGNORE_CASE), "")
        cleaned = cleaned.replace(Regex("\\s*Cour\\s+\\d+\\s*$", RegexOption.IGNORE_CASE), "")
        cleaned = cleaned.replace(Regex("\\s*[-–]\\s*Season\\s+\\d+\\s*$", RegexOption.IGNORE_CASE), "")
        cleaned = cleaned.replace(Regex("\\s*:.*$"), "")
        return cleaned.trim()
    }

    /**
     * Each rule is anchored at the end and removes at most one suffix. "x-season-2-part-1" only
     * loses "-part-1", leaving "x-season-2".
     */
    fun normalizeSlug(slug: String): String {
        var s = slug
        s = s.replace(Regex("-season-\\d+$", RegexOption.IGNORE_CASE), "")
        s = s.replace(Regex("-saison-\\d+$", RegexOption.IGNORE_CASE), "")
        s = s.replace(Regex("-\\d+(?:st|nd|rd|th)-season$", RegexOption.IGNORE_CASE), "")
        s = s.replace(Regex("-part-\\d+$", RegexOption.IGNORE_CASE), "")
        return s
    }

    /**
     * The input is slugged again, and a blank result yields no candidates. The set drops
     * duplicates and keeps insertion order, so "Foo Bar" gives foo-bar, foo-bar-hin,
     * foo-bar-hindi, foo-bar-dub, foo-bar-sub.
     */
    fun generateCandidateSlugs(baseSlug: String): List<String> {
        val base = toSlug(baseSlug)
        if (base.isBlank()) return emptyList()
        
        val normalized = normalizeSlug(base)
        
        val candidates = mutableSetOf<String>()
        candidates.add(base)
        if (normalized != base) {
            candidates.add(normalized)
        }
        
        // This is a substring match, so any slug containing this title also gets these fixed
        // variants.
        if (base.contains("gintama")) {
            candidates.add("gintama")
            candidates.add("gintama-season-3")
            candidates.add("gintama-2015")
            candidates.add("gintama-degree")
            candidates.add("gintama-2011")
            candidates.add("gintama-enchousen")
        }
        
        candidates.add("$base-hin")
        candidates.add("$base-hindi")
        candidates.add("$base-dub")
        candidates.add("$base-sub")
        
        return candidates.toList()
    }

    fun buildEpisodeSlug(saltId: String, season: Int?, episode: Int): String {
        // A null season is written as 1. For example, ("abc", 2, 5) gives "abc-2x5".
        return "$saltId-${season ?: 1}x$episode"
    }

    fun resolveCandidate(anilistId: Int, episode: Int, fallbackTitle: String? = null): EpisodeCandidate {
        val entries = getEntries(anilistId)
        if (entries.isNotEmpty()) {
            // Pick the entry with the highest start episode not after the requested episode
            val entry = entries.sortedByDescending { it.startEpisode ?: 1 }
                .firstOrNull { episode >= (it.startEpisode ?: 1) }
                ?: entries.first()

            val startEpisode = entry.startEpisode ?: 1
            // A nonzero offset ignores `startEpisode`. Without one, the episode counts from the
            // entry's start: under "918", episode 120 picks start 115 and resolves to 6. Both
            // branches clamp to at least 1.
            val resolvedEpisode = if (entry.episodeOffset != 0) {
                maxOf(1, episode + entry.episodeOffset)
            } else {
                maxOf(1, episode - startEpisode + 1)
            }
            return EpisodeCandidate(
                saltId = entry.saltId,
                season = entry.season,
                finalEp = resolvedEpisode,
                isMovie = entry.season == 0 || entry.season == null,
                source = "vercel-cdn-mapping",
                candidateSlugs = generateCandidateSlugs(entry.saltId)
            )
        }
        
        // Uses "anime" when no title is given or the cleaned title slugs to blank.
        val titleBase = fallbackTitle?.let { cleanTitleForSlug(it) } ?: "anime"
        val baseSlug = toSlug(titleBase).ifBlank { "anime" }
        val normalized = normalizeSlug(baseSlug)
        
        // `saltId` is the normalized slug, but the candidates start from the un-normalized slug,
        // so both forms appear. The episode is passed through unchanged.
        return EpisodeCandidate(
            saltId = normalized,
            season = 1,
            finalEp = episode,
            isMovie = false,
            source = "auto-slug",
            candidateSlugs = generateCandidateSlugs(baseSlug)
        )
    }

    /**
     * Tries the primary URL, then the fallback, and returns true on the first usable body.
     * Non-success responses, empty bodies and exceptions all move on to the next URL, and the
     * result is false if neither works.
     */
    suspend fun syncRemoteMappings(): Boolean = withContext(Dispatchers.IO) {
        val urls = listOf(VERCEL_MAPPING_URL, VERCEL_FALLBACK_URL)
        for (url in urls) {
            try {
                val request = okhttp3.Request.Builder()
                    .url(url)
                    .addHeader("Accept", "application/json")
                    .build()
                
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@use
                    val body = response.body?.string() ?: return@use
                    // Bodies of 500 characters or fewer are not parsed and count as unusable.
                    if (body.length > 500) {
                        parseMappingJson(body)
                        isSyncedFromRemote = true
                        return@withContext true
                    }
                }
            } catch (e: Exception) {
                continue
            }
        }
        return@withContext false
    }
}

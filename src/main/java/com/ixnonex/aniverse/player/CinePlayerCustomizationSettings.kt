/*
 * Holds all of the player's look-and-feel choices in one immutable value and converts it to a JSON
 * string and back. toJson writes a root object with four enum names, plus nested objects for
 * icons, HUD layout, placement and glass. fromJson reads the same keys and resolves the theme pack
 * first, because several other fallbacks come from it. Both directions swallow errors: writing
 * yields an empty string and reading yields the default settings. A blank string also reads back
 * as the defaults, so a failed save still loads.
 */
package com.ixnonex.aniverse.player

import org.json.JSONObject

/**
 * Every field has a default, so CinePlayerCustomizationSettings() is the value fromJson returns on
 * blank, malformed or failing input. As a data class, it is changed with copy rather than by
 * mutation.
 */
data class CinePlayerCustomizationSettings(
    val themeId: PlayerThemeId = PlayerThemeId.ZENKAI_DEFAULT,
    val themePack: PlayerThemePack = PlayerThemePack.ZENKAI_CLASSIC,
    val accentColor: PlayerAccentColor = PlayerAccentColor.PURE_WHITE,
    val loadingStyle: LoadingBarStyle = LoadingBarStyle.ZENKAI_FLAME,
    val seekbarStyle: SeekbarStyle = SeekbarStyle.GLOW_CAPSULE,
    val icons: ButtonIconCustomization = ButtonIconCustomization(),
    val hudLayout: HudLayoutConfig = HudLayoutConfig(),
    val placement: ElementPlacementConfig = ElementPlacementConfig(),
    val glass: GlassBlurConfig = GlassBlurConfig()
) {
    /**
     * Enums are written by name and numbers as JSON numbers. The key names here must match those
     * in fromJson exactly, because an unmatched key is silently replaced by its fallback when
     * read.
     */
    fun toJson(): String {
        return try {
            val root = JSONObject()
            // Stored as the constant name, so renaming an enum constant makes older saved strings
            // fall back to a default when read.
            root.put("themePack", themePack.name)
            root.put("accentColor", accentColor.name)
            root.put("loadingStyle", loadingStyle.name)
            root.put("seekbarStyle", seekbarStyle.name)

            // Icons
            val iconsJson = JSONObject()
            iconsJson.put("iconPack", icons.iconPack.name)
            iconsJson.put("playStyle", icons.playStyle.name)
            iconsJson.put("seekStyle", icons.seekStyle.name)
            iconsJson.put("lockStyle", icons.lockStyle.name)
            iconsJson.put("subtitleStyle", icons.subtitleStyle.name)
            iconsJson.put("audioStyle", icons.audioStyle.name)
            iconsJson.put("settingsStyle", icons.settingsStyle.name)
            root.put("icons", iconsJson)

            // HUD Layout Drags / Transforms
            val hudJson = JSONObject()
            // Each HUD control is stored as an X/Y offset plus a scale. org.json rejects NaN and
            // infinite numbers, so one such float in any section makes put throw and toJson return
            // the empty string.
            hudJson.put("lockDeltaX", hudLayout.lockDeltaX)
            hudJson.put("lockDeltaY", hudLayout.lockDeltaY)
            hudJson.put("lockScale", hudLayout.lockScale)

            hudJson.put("playPauseDeltaX", hudLayout.playPauseDeltaX)
            hudJson.put("playPauseDeltaY", hudLayout.playPauseDeltaY)
            hudJson.put("playPauseScale", hudLayout.playPauseScale)

            hudJson.put("rewindDeltaX", hudLayout.rewindDeltaX)
            hudJson.put("rewindDeltaY", hudLayout.rewindDeltaY)
            hudJson.put("rewindScale", hudLayout.rewindScale)

            hudJson.put("forwardDeltaX", hudLayout.forwardDeltaX)
            hudJson.put("forwardDeltaY", hudLayout.forwardDeltaY)
            hudJson.put("forwardScale", hudLayout.forwardScale)

            hudJson.put("prevEpDeltaX", hudLayout.prevEpDeltaX)
            hudJson.put("prevEpDeltaY", hudLayout.prevEpDeltaY)
            hudJson.put("prevEpScale", hudLayout.prevEpScale)

            hudJson.put("nextEpDeltaX", hudLayout.nextEpDeltaX)
            hudJson.put("nextEpDeltaY", hudLayout.nextEpDeltaY)
            hudJson.put("nextEpScale", hudLayout.nextEpScale)

            hudJson.put("topBarDeltaX", hudLayout.topBarDeltaX)
            hudJson.put("topBarDeltaY", hudLayout.topBarDeltaY)
            hudJson.put("topBarScale", hudLayout.topBarScale)

            hudJson.put("seekbarDeltaX", hudLayout.seekbarDeltaX)
            hudJson.put("seekbarDeltaY", hudLayout.seekbarDeltaY)
            hudJson.put("seekbarScale", hudLayout.seekbarScale)
            root.put("hudLayout", hudJson)

            // Placement Settings
            val placementJson = JSONObject()
            // Anchor and layout are stored as enum names. The two lock fractions and the remaining
            // values are plain numbers copied without range checks.
            placementJson.put("lockAnchor", placement.lockAnchor.name)
            placementJson.put("lockCustomXFraction", placement.lockCustomXFraction)
            placementJson.put("lockCustomYFraction", placement.lockCustomYFraction)
            placementJson.put("centerLayout", placement.centerLayout.name)
            placementJson.put("centerScale", placement.centerScale)
            placementJson.put("centerOffsetY", placement.centerOffsetY)
            placementJson.put("showEpisodeSubtitle", placement.showEpisodeSubtitle)
            placementJson.put("seekbarHeightDp", placement.seekbarHeightDp)
            root.put("placement", placementJson)

            // Glass Adjustments
            val glassJson = JSONObject()
            glassJson.put("overlayOpacity", glass.overlayOpacity)
            glassJson.put("glassBlurStrength", glass.glassBlurStrength)
            glassJson.put("borderShineAlpha", glass.borderShineAlpha)
            glassJson.put("controlGlowStrength", glass.controlGlowStrength)
            // Stored as whole seconds. fromJson reads it back with optInt, so a hand-edited 4.7
            // becomes 4.
            glassJson.put("autoHideTimeoutSeconds", glass.autoHideTimeoutSeconds)
            root.put("glass", glassJson)

            // Reached only when every put succeeded, so a partially built object is never
            // returned.
            root.toString()
        } catch (e: Exception) {
            ""
        }
    }

    companion object {
        /**
         * Accepts null. Each enum is parsed inside runCatching, so an unknown or renamed name
         * falls back to a default instead of failing the whole read. Only text that is not a JSON
         * object, or another unexpected exception, drops to the outer catch and all defaults. No
         * value is clamped, so a stored scale of -2 comes back as -2.
         */
        fun fromJson(jsonStr: String?): CinePlayerCustomizationSettings {
            if (jsonStr.isNullOrBlank()) return CinePlayerCustomizationSettings()
            return try {
                // Throws JSONException for malformed text or a top-level array, which lands in the
                // outer catch.
                val root = JSONObject(jsonStr)
                // Read before any other field because the loading style, seekbar style and the
                // first four icon styles take their fallbacks from the chosen pack. Accent color
                // does not depend on it.
                val pack = runCatching { PlayerThemePack.valueOf(root.optString("themePack", "ZENKAI_CLASSIC")) }.getOrDefault(PlayerThemePack.ZENKAI_CLASSIC)
                val color = runCatching { PlayerAccentColor.valueOf(root.optString("accentColor", "PURE_WHITE")) }.getOrDefault(PlayerAccentColor.PURE_WHITE)
                // With a valid pack and no loadingStyle key, this resolves to pack.loadingStyle.
                // The class default ZENKAI_FLAME is used only when the whole read falls back.
                val styleLoad = runCatching { LoadingBarStyle.valueOf(root.optString("loadingStyle", pack.loadingStyle.name)) }.getOrDefault(pack.loadingStyle)
                val styleSeek = runCatching { SeekbarStyle.valueOf(root.optString("seekbarStyle", pack.seekbarStyle.name)) }.getOrDefault(pack.seekbarStyle)

                val iconsObj = root.optJSONObject("icons")
                // When the icons object exists, the first four styles fall back to the pack's
                // choice. Subtitle, audio and settings fall back to fixed constants instead.
                val customIcons = if (iconsObj != null) {
                    ButtonIconCustomization(
                        iconPack = runCatching { IconPackPreset.valueOf(iconsObj.optString("iconPack", pack.iconPack.name)) }.getOrDefault(pack.iconPack),
                        playStyle = runCatching { PlayIconStyle.valueOf(iconsObj.optString("playStyle", pack.playStyle.name)) }.getOrDefault(pack.playStyle),
                        seekStyle = runCatching { SeekIconStyle.valueOf(iconsObj.optString("seekStyle", pack.seekStyle.name)) }.getOrDefault(pack.seekStyle),
                        lockStyle = runCatching { LockIconStyle.valueOf(iconsObj.optString("lockStyle", pack.lockStyle.name)) }.getOrDefault(pack.lockStyle),
                        subtitleStyle = runCatching { SubtitleIconStyle.valueOf(iconsObj.optString("subtitleStyle", "CLOSED_CAPTION")) }.getOrDefault(SubtitleIconStyle.CLOSED_CAPTION),
                        audioStyle = runCatching { AudioIconStyle.valueOf(iconsObj.optString("audioStyle", "MUSIC_NOTE")) }.getOrDefault(AudioIconStyle.MUSIC_NOTE),
                        settingsStyle = runCatching { SettingsIconStyle.valueOf(iconsObj.optString("settingsStyle", "GEAR")) }.getOrDefault(SettingsIconStyle.GEAR)
                    )
                } else {
                    // The positional arguments follow the order iconPack, playStyle, seekStyle,
                    // lockStyle. The remaining three styles take ButtonIconCustomization's own
                    // defaults.
                    ButtonIconCustomization(pack.iconPack, pack.playStyle, pack.seekStyle, pack.lockStyle)
                }

                val hudObj = root.optJSONObject("hudLayout")
                val customHud = if (hudObj != null) {
                    // A missing or non-numeric key gives an offset of 0 and a scale of 1. For
                    // example, {"lockDeltaX": 12} yields lockDeltaX 12f with every other field at
                    // 0 or 1.
                    HudLayoutConfig(
                        lockDeltaX = hudObj.optDouble("lockDeltaX", 0.0).toFloat(),
                        lockDeltaY = hudObj.optDouble("lockDeltaY", 0.0).toFloat(),
                        lockScale = hudObj.optDouble("lockScale", 1.0).toFloat(),

                        playPauseDeltaX = hudObj.optDouble("playPauseDeltaX", 0.0).toFloat(),
                        playPauseDeltaY = hudObj.optDouble("playPauseDeltaY", 0.0).toFloat(),
                        playPauseScale = hudObj.optDouble("playPauseScale", 1.0).toFloat(),

                        rewindDeltaX = hudObj.optDouble("rewindDeltaX", 0.0).toFloat(),
                        rewindDeltaY = hudObj.optDouble("rewindDeltaY", 0.0).toFloat(),
                        rewindScale = hudObj.optDouble("rewindScale", 1.0).toFloat(),

                        forwardDeltaX = hudObj.optDouble("forwardDeltaX", 0.0).toFloat(),
                        forwardDeltaY = hudObj.optDouble("forwardDeltaY", 0.0).toFloat(),
                        forwardScale = hudObj.optDouble("forwardScale", 1.0).toFloat(),

                        prevEpDeltaX = hudObj.optDouble("prevEpDeltaX", 0.0).toFloat(),
                        prevEpDeltaY = hudObj.optDouble("prevEpDeltaY", 0.0).toFloat(),
                        prevEpScale = hudObj.optDouble("prevEpScale", 1.0).toFloat(),

                        nextEpDeltaX = hudObj.optDouble("nextEpDeltaX", 0.0).toFloat(),
                        nextEpDeltaY = hudObj.optDouble("nextEpDeltaY", 0.0).toFloat(),
                        nextEpScale = hudObj.optDouble("nextEpScale", 1.0).toFloat(),

                        topBarDeltaX = hudObj.optDouble("topBarDeltaX", 0.0).toFloat(),
                        topBarDeltaY = hudObj.optDouble("topBarDeltaY", 0.0).toFloat(),
                        topBarScale = hudObj.optDouble("topBarScale", 1.0).toFloat(),

                        seekbarDeltaX = hudObj.optDouble("seekbarDeltaX", 0.0).toFloat(),
                        seekbarDeltaY = hudObj.optDouble("seekbarDeltaY", 0.0).toFloat(),
                        seekbarScale = hudObj.optDouble("seekbarScale", 1.0).toFloat()
                    )
                } else {
                    // Used when the whole hudLayout object is absent, as opposed to individual
                    // keys being missing above.
                    HudLayoutConfig()
                }

                val placeObj = root.optJSONObject("placement")
                val customPlacement = if (placeObj != null) {
                    // The fallback literals below apply only to keys missing from an existing
                    // placement object. An absent object uses ElementPlacementConfig()'s own
                    // defaults instead, so the two sets of values have to be changed together for
                    // both cases to match.
                    ElementPlacementConfig(
                        lockAnchor = runCatching { LockScreenAnchor.valueOf(placeObj.optString("lockAnchor", "TOP_LEFT")) }.getOrDefault(LockScreenAnchor.TOP_LEFT),
                        lockCustomXFraction = placeObj.optDouble("lockCustomXFraction", 0.030).toFloat(),
                        lockCustomYFraction = placeObj.optDouble("lockCustomYFraction", 0.050).toFloat(),
                        centerLayout = runCatching { CenterControlsLayout.valueOf(placeObj.optString("centerLayout", "STANDARD_5")) }.getOrDefault(CenterControlsLayout.STANDARD_5),
                        centerScale = placeObj.optDouble("centerScale", 1.0).toFloat(),
                        centerOffsetY = placeObj.optDouble("centerOffsetY", 0.0).toFloat(),
                        showEpisodeSubtitle = placeObj.optBoolean("showEpisodeSubtitle", true),
                        seekbarHeightDp = placeObj.optDouble("seekbarHeightDp", 3.5).toFloat()
                    )
                } else {
                    ElementPlacementConfig()
                }

                val glassObj = root.optJSONObject("glass")
                val customGlass = if (glassObj != null) {
                    // Same split as placement: these literals cover missing keys, while
                    // GlassBlurConfig() covers a missing object.
                    GlassBlurConfig(
                        overlayOpacity = glassObj.optDouble("overlayOpacity", 0.85).toFloat(),
                        glassBlurStrength = glassObj.optDouble("glassBlurStrength", 12.0).toFloat(),
                        borderShineAlpha = glassObj.optDouble("borderShineAlpha", 0.30).toFloat(),
                        controlGlowStrength = glassObj.optDouble("controlGlowStrength", 0.65).toFloat(),
                        autoHideTimeoutSeconds = glassObj.optInt("autoHideTimeoutSeconds", 4)
                    )
                } else {
                    GlassBlurConfig()
                }

                // themeId is not passed, so it always takes its constructor default here.
                CinePlayerCustomizationSettings(
                    themePack = pack,
                    accentColor = color,
                    loadingStyle = styleLoad,
                    seekbarStyle = styleSeek,
                    icons = customIcons,
                    hudLayout = customHud,
                    placement = customPlacement,
                    glass = customGlass
                )
            } catch (e: Exception) {
                // Any unexpected failure discards every section read so far and returns full
                // defaults rather than a mix.
                CinePlayerCustomizationSettings()
            }
        }
    }
}

/*
 * Bundles player look-and-feel choices into five fixed presets, each holding style enums for the
 * icon pack, play, seek and lock icons, seek transition, loading bar and seekbar, plus a concrete
 * Material icon for each control button. applyTo is the only behaviour: it writes the pack itself,
 * the loading and seekbar styles, and the four icon-style fields into a copy of
 * CinePlayerCustomizationSettings. The seek transition style and the ImageVector fields are not
 * written by applyTo, so code drawing those must read them from the chosen entry (for example
 * through the settings' themePack).
 */
package com.ixnonex.aniverse.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.ClosedCaption
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.FirstPage
import androidx.compose.material.icons.filled.FormatListBulleted
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.LastPage
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.NavigateBefore
import androidx.compose.material.icons.filled.NavigateNext
import androidx.compose.material.icons.filled.OpenWith
import androidx.compose.material.icons.filled.Reorder
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.ShortText
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.ViewList
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material.icons.filled.ZoomOutMap
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The entries' declaration order fixes their ordinals and the order values() returns them in, so
 * reordering or inserting entries changes both; exitFullscreenIcon is FullscreenExit in all five
 * entries.
 */
enum class PlayerThemePack(
    val displayName: String,
    val description: String,
    val iconPack: IconPackPreset,
    val playStyle: PlayIconStyle,
    val seekStyle: SeekIconStyle,
    val lockStyle: LockIconStyle,
    val seekTransitionStyle: SeekTransitionStyle,
    val loadingStyle: LoadingBarStyle,
    val seekbarStyle: SeekbarStyle,
    val settingsIcon: ImageVector,
    val subtitleIcon: ImageVector,
    val audioIcon: ImageVector,
    val playlistIcon: ImageVector,
    val fullscreenIcon: ImageVector,
    val exitFullscreenIcon: ImageVector,
    val prevIcon: ImageVector,
    val nextIcon: ImageVector,
    val lockIcon: ImageVector,
    val unlockIcon: ImageVector
) {
    /**
     * Pairs the SLEEK_PADLOCK lock style with the plain Lock and LockOpen icons, the same
     * combination RETRO_ARCADE uses.
     */
    ZENKAI_CLASSIC(
        displayName = "Zenkai Classic",
        description = "Clean rounded icons, smooth chevrons, white aura",
        iconPack = IconPackPreset.MODERN_MINIMAL,
        playStyle = PlayIconStyle.DEFAULT,
        seekStyle = SeekIconStyle.CHEVRONS,
        lockStyle = LockIconStyle.SLEEK_PADLOCK,
        seekTransitionStyle = SeekTransitionStyle.CHEVRON_SWEEP,
        loadingStyle = LoadingBarStyle.ZENKAI_FLAME,
        seekbarStyle = SeekbarStyle.GLOW_CAPSULE,
        settingsIcon = Icons.Default.Settings,
        subtitleIcon = Icons.Default.ClosedCaption,
        audioIcon = Icons.Default.Audiotrack,
        playlistIcon = Icons.Default.FormatListBulleted,
        fullscreenIcon = Icons.Default.Fullscreen,
        exitFullscreenIcon = Icons.Default.FullscreenExit,
        prevIcon = Icons.Default.SkipPrevious,
        nextIcon = Icons.Default.SkipNext,
        lockIcon = Icons.Default.Lock,
        unlockIcon = Icons.Default.LockOpen
    ),
    /**
     * Uses VpnKey as its lock icon while keeping LockOpen for the unlocked state.
     */
    CYBER_TECH(
        displayName = "Cyber Tech",
        description = "Futuristic laser outline icons, radar pulse seek",
        iconPack = IconPackPreset.CYBER_NEON,
        playStyle = PlayIconStyle.CYBER_DIAMOND,
        seekStyle = SeekIconStyle.ROCKETS,
        lockStyle = LockIconStyle.HEX_KEY,
        seekTransitionStyle = SeekTransitionStyle.CYBER_PULSE,
        loadingStyle = LoadingBarStyle.CYBER_WAVE,
        seekbarStyle = SeekbarStyle.CYBER_SEGMENTS,
        settingsIcon = Icons.Default.Tune,
        subtitleIcon = Icons.Default.Subtitles,
        audioIcon = Icons.Default.Headphones,
        playlistIcon = Icons.Default.ViewList,
        fullscreenIcon = Icons.Default.ZoomOutMap,
        exitFullscreenIcon = Icons.Default.FullscreenExit,
        prevIcon = Icons.Default.FirstPage,
        nextIcon = Icons.Default.LastPage,
        lockIcon = Icons.Default.VpnKey,
        unlockIcon = Icons.Default.LockOpen
    ),
    /**
     * The only entry whose unlock icon is not LockOpen: Shield marks the locked state and Security
     * the unlocked one.
     */
    SAMURAI_BLADE(
        displayName = "Samurai Blade",
        description = "Angular crisp controls, swift slash seek transition",
        iconPack = IconPackPreset.BLADE_SAMURAI,
        playStyle = PlayIconStyle.NEON_BOX,
        seekStyle = SeekIconStyle.MINIMAL_ARROWS,
        lockStyle = LockIconStyle.TECH_SHIELD,
        seekTransitionStyle = SeekTransitionStyle.BLADE_SLASH,
        loadingStyle = LoadingBarStyle.QUANTUM_DOTS,
        seekbarStyle = SeekbarStyle.WAVE_ENERGY,
        settingsIcon = Icons.Default.AutoAwesome,
        subtitleIcon = Icons.Default.Translate,
        audioIcon = Icons.Default.VolumeUp,
        playlistIcon = Icons.Default.Layers,
        fullscreenIcon = Icons.Default.OpenWith,
        exitFullscreenIcon = Icons.Default.FullscreenExit,
        prevIcon = Icons.Default.NavigateBefore,
        nextIcon = Icons.Default.NavigateNext,
        lockIcon = Icons.Default.Shield,
        unlockIcon = Icons.Default.Security
    ),
    /**
     * Uses SeekIconStyle.DEFAULT, whose display name is "Curved 10s Counter", so the seek buttons
     * follow that style rather than CHEVRONS.
     */
    MINIMAL_NEO(
        displayName = "Minimal Neo",
        description = "Ultra sleek borderless glass, subtle clean chevrons",
        iconPack = IconPackPreset.FROSTED_GLASS,
        playStyle = PlayIconStyle.CIRCLE_RING,
        seekStyle = SeekIconStyle.DEFAULT,
        lockStyle = LockIconStyle.MINIMAL_RING,
        seekTransitionStyle = SeekTransitionStyle.MINIMAL_DOT,
        loadingStyle = LoadingBarStyle.MINIMAL_ARC,
        seekbarStyle = SeekbarStyle.MINIMAL_NEON,
        settingsIcon = Icons.Default.MoreVert,
        subtitleIcon = Icons.Default.ShortText,
        audioIcon = Icons.Default.GraphicEq,
        playlistIcon = Icons.Default.Reorder,
        fullscreenIcon = Icons.Default.Fullscreen,
        exitFullscreenIcon = Icons.Default.FullscreenExit,
        prevIcon = Icons.Default.ArrowBack,
        nextIcon = Icons.Default.ArrowForward,
        lockIcon = Icons.Default.Lock,
        unlockIcon = Icons.Default.LockOpen
    ),
    /**
     * Shares SeekIconStyle.DEFAULT with MINIMAL_NEO and SLEEK_PADLOCK with ZENKAI_CLASSIC, so
     * those icon choices match between packs, and it differs from them in the other styles and the
     * button icons.
     */
    RETRO_ARCADE(
        displayName = "Retro Arcade",
        description = "Boxy tactile arcade controls, stepped arrow seek",
        iconPack = IconPackPreset.RETRO_ARCADE,
        playStyle = PlayIconStyle.SHONEN_AURA,
        seekStyle = SeekIconStyle.DEFAULT,
        lockStyle = LockIconStyle.SLEEK_PADLOCK,
        seekTransitionStyle = SeekTransitionStyle.PIXEL_STEP,
        loadingStyle = LoadingBarStyle.NEON_PULSE,
        seekbarStyle = SeekbarStyle.CHUNKY_GLASS,
        settingsIcon = Icons.Default.Dashboard,
        subtitleIcon = Icons.Default.Forum,
        audioIcon = Icons.Default.MusicNote,
        playlistIcon = Icons.Default.Apps,
        fullscreenIcon = Icons.Default.Fullscreen,
        exitFullscreenIcon = Icons.Default.FullscreenExit,
        prevIcon = Icons.Default.FastRewind,
        nextIcon = Icons.Default.FastForward,
        lockIcon = Icons.Default.Lock,
        unlockIcon = Icons.Default.LockOpen
    );

    /**
     * Inside this call the right-hand names such as loadingStyle resolve to this entry's own
     * properties, while the left-hand names are copy parameters. Icon styles go through a nested
     * current.icons.copy so other fields of the icons object keep their current values, and
     * unnamed top-level settings keep theirs too. For example, CYBER_TECH.applyTo(s) returns s
     * with themePack CYBER_TECH, loadingStyle CYBER_WAVE, seekbarStyle CYBER_SEGMENTS, and icons
     * set to CYBER_NEON, CYBER_DIAMOND, ROCKETS and HEX_KEY.
     */
    fun applyTo(current: CinePlayerCustomizationSettings) = current.copy(
        themePack = this,
        loadingStyle = loadingStyle,
        seekbarStyle = seekbarStyle,
        icons = current.icons.copy(
            iconPack = iconPack,
            playStyle = playStyle,
            seekStyle = seekStyle,
            lockStyle = lockStyle
        )
    )
}

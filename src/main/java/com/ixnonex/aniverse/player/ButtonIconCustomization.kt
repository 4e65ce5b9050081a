/*
 * Bundles the icon style chosen for each control, with defaults, so an empty constructor gives the
 * modern minimal pack and a default style for every control.
 */
package com.ixnonex.aniverse.player

data class ButtonIconCustomization(
    val iconPack: IconPackPreset = IconPackPreset.MODERN_MINIMAL,
    val playStyle: PlayIconStyle = PlayIconStyle.DEFAULT,
    val seekStyle: SeekIconStyle = SeekIconStyle.CHEVRONS,
    val lockStyle: LockIconStyle = LockIconStyle.SLEEK_PADLOCK,
    val subtitleStyle: SubtitleIconStyle = SubtitleIconStyle.CLOSED_CAPTION,
    val audioStyle: AudioIconStyle = AudioIconStyle.MUSIC_NOTE,
    val settingsStyle: SettingsIconStyle = SettingsIconStyle.GEAR
)

/*
 * Describes one quality choice by id, label, resolution and approximate size, all as strings.
 */
package com.ixnonex.aniverse.ui.components

data class QualityOption(
    val id: String,
    val label: String,
    val resolution: String,
    val approxSize: String
)

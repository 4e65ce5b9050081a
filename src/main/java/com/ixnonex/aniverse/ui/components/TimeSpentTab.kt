/*
 * Lists three time ranges, each pairing a short label with a longer subtitle.
 */
package com.ixnonex.aniverse.ui.components

enum class TimeSpentTab(val label: String, val subtitle: String) {
    TODAY("Today", "Today's Activity"),
    WEEKLY("This Week", "Weekly Reset Tracker"),
    ALL_TIME("All Time", "Lifetime Zenkai Journey")
}

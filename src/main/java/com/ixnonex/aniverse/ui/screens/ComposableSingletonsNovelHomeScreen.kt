/*
 * Holds four composable lambdas as properties of one object, so each is built once and the same
 * instance can be passed wherever it is used. One is the content of a retry button; the other
 * three are icons for search, clear and downloads.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixnonex.aniverse.ui.theme.OttAccentGold
import com.ixnonex.aniverse.ui.theme.OttTextSecondary

internal object `ComposableSingletons$NovelHomeScreenKt` {
  /**
   * The RowScope receiver means this can only be called inside a Row, such as a button's content
   * slot. The icon has a null content description, so accessibility services announce only the
   * "Retry" text.
   */
  val retryButtonContent: @Composable() (RowScope.() -> Unit) = {
    Icon(Icons.Default.Refresh, null,
        Modifier.size(16.dp), Color.Black)
    Spacer(Modifier.width(6.dp))
    Text(text = "Retry", fontWeight = FontWeight.Bold)
  }

  val searchIcon: @Composable() () -> Unit = {
    Icon(Icons.Default.Search, "Search",
        Modifier.size(18.dp), OttTextSecondary)
  }

  /**
   * Unlike the search icon's theme colour, this icon uses a fixed white tint.
   */
  val clearIcon: @Composable() () -> Unit = {
    Icon(Icons.Default.Close, "Clear", Modifier.size(16.dp),
        Color.White)
  }

  /**
   * At 20dp, this is the largest of the three icons.
   */
  val downloadsIcon: @Composable() () -> Unit = {
    Icon(Icons.Default.DownloadDone, "Downloads",
        Modifier.size(20.dp), OttAccentGold)
  }
}

/*
 * Renders one entry of a lazy list of chat tab names as a circular-clipped, dark, clickable pill
 * labelled with the string at the given index. The class is itself the composable item lambda, so
 * the list calls invoke once per displayed index; the index must lie within items, or items[index]
 * throws.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixnonex.aniverse.viewmodel.MainViewModel

internal class WatchTogetherChatTabItem(
    private val items: List<String>,
    private val vm: MainViewModel
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        p1: LazyItemScope,
        index: Int
    ) {
        val tabName = items[index]
        Box(
            modifier = Modifier
                .clip(CircleShape)
                .background(Color(0xFF161A26))
                .clickable(onClick = remember(vm, tabName) { WatchTogetherChatTabClick(vm, tabName) })
                .padding(horizontal = 10.dp, vertical = 4.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(tabName, fontSize = 14.sp)
        }
    }
}

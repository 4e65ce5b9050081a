/*
 * Requests the next browse page by handing the current filters, query and sort to triggerSearch.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.runtime.MutableState

import com.ixnonex.aniverse.viewmodel.MainViewModel

internal suspend fun loadMoreBrowse4(
    vm: MainViewModel,
    selectedYear: MutableState<String?>,
    selectedGenre: MutableState<String?>,
    selectedFormat: MutableState<String?>,
    selectedSource: MutableState<String?>,
    query: MutableState<String>,
    selectedSort: MutableState<String>,
) {
    // This returns early while a load is running, so the same page is not requested twice, and
    // also when browse is empty.
    if (vm.browseLoading || vm.browse.isEmpty()) return
    // For example, a browsePage of 2 requests page 3.
    triggerSearch(vm, selectedYear, selectedGenre, selectedFormat, selectedSource, query, selectedSort, vm.browsePage + 1)
}

/*
 * Triggers a remote sync of anime mappings through the shared repository object.
 */
package com.ixnonex.aniverse.viewmodel

import com.ixnonex.aniverse.data.mapping.AnimeMappingRepository

internal suspend fun syncAnimeMappings() {
    AnimeMappingRepository.syncRemoteMappings()
}

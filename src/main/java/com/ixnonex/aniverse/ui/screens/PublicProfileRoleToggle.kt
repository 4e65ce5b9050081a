/*
 * Toggles one role in a shared mutable role list. It removes the role when it is selected and adds
 * it otherwise, and toggling "ADMIN" also sets the admin flag to the new state.
 */
package com.ixnonex.aniverse.ui.screens

import androidx.compose.runtime.MutableState

private class PublicProfileRoleToggle(
    private val isSelected: Boolean,
    private val roleItem: String,
    private val targetRoles: MutableState<List<String>>,
    private val targetIsAdmin: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        targetRoles.value = if (isSelected) {
            targetRoles.value - roleItem
        } else {
            targetRoles.value + roleItem
        }
        if (roleItem == "ADMIN") {
            targetIsAdmin.value = !isSelected
        }
    }
}

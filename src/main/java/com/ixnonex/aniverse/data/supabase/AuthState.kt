/*
 * A closed set of auth states that a `when` can match exhaustively; LoggedIn carries a user id and
 * an optional email.
 */
package com.ixnonex.aniverse.data.supabase

sealed class AuthState {
    data object Loading : AuthState()
    data class LoggedIn(val userId: String, val email: String?) : AuthState()
    data object LoggedOut : AuthState()
    data class Error(val message: String) : AuthState()
}

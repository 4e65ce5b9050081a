package com.ixnonex.aniverse.ui.screens

// Default item key: none
object NullItemKey : (Any?) -> Any? { override fun invoke(i: Any?): Any? = null }

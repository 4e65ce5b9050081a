package com.ixnonex.aniverse.ui.components

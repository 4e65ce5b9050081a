package com.ixnonex.aniverse

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // App(deepLinkUri = intent?.dataString) goes here once App() compiles (README, "Left out").
        setContent { }
    }
}

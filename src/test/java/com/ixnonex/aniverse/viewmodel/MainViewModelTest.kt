/*
 * Smoke-tests that the Compose viewModel() factory can build MainViewModel in a Robolectric
 * ComponentActivity. It also checks that the init work it launches does not crash when run
 * offline.
 */
package com.ixnonex.aniverse.viewmodel

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.viewmodel.compose.viewModel
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    @Test
    fun buildsThroughViewModelAndInitRunsWithoutNetwork() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var vm: MainViewModel? = null
        // viewModel() uses the activity as owner and assigns into the captured var.
        activity.setContent { vm = viewModel() }
        // Lets init's launches (mapping sync, home load, session check) run and fail offline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNotNull(vm)
    }
}

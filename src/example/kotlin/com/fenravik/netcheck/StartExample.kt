// The start example (README): the phone on Wi-Fi under Robolectric, MainActivity built, its
// content shown in the Compose desktop test host; taps the buttons named in -Dtap (comma-separated),
// and after each tap prints the screen's text and the intents the app started, and writes a PNG.
package com.fenravik.netcheck

import androidx.compose.ui.test.ExperimentalTestApi
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartExample {
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun start() = runApp { activity ->
        val taps = listOf("start") + System.getProperty("tap").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        taps.forEachIndexed { i, label ->
            if (i > 0) tap(label)
            waitUntilIdle()
            println("===== $label =====\n${screenText()}")
            startedIntents(activity).forEach { println("intent: ${describe(it)}") }
            savePicture(File("target/screen-$i.png"))
            println("picture: target/screen-$i.png")
        }
    }
}

// The start example (README): the phone on Wi-Fi under Robolectric, MainActivity built, its
// content shown in the Compose desktop test host; taps the buttons named in -Dtap (comma-separated),
// and after each tap prints the screen's text and the intents the app started, and writes a PNG.
package com.fenravik.netcheck

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.runDesktopComposeUiTest
import java.io.File
import kotlin.time.Duration.Companion.minutes
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartExample {
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun start() {
        putPhoneOn(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        runDesktopComposeUiTest(width = 520, height = 3600, testTimeout = 30.minutes) {
            setContent { activity.content!!() }
            waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText("Проверяем доступ…")).fetchSemanticsNodes().isEmpty() }
            val taps = listOf("start") + System.getProperty("tap").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
            taps.forEachIndexed { i, label ->
                if (i > 0) tap(label)
                waitUntilIdle()
                println("===== $label =====\n${screenText()}")
                startedIntents(activity).forEach { println("intent: ${describe(it)}") }
                savePicture(File("target/screen-$i.png"))
            }
        }
    }
}

package com.fenravik.netcheck

import androidx.compose.ui.test.onNodeWithText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun `the screen opens and the start-up gate check fills the access panel`() = runApp {
        onNodeWithText("В сети NetProvider").assertExists()
        onNodeWithText("IP: 127.0.0.1").assertExists()
        onNodeWithText("По текущему подключению определён лицевой счёт 100234.", substring = true).assertExists()
    }
}

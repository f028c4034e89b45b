/*
 * Seeds two history records before the app starts. It then checks that the history screen lists
 * the later record above the earlier one, shares the store's CSV through a chooser, and on clear
 * empties both the screen and the store.
 */
package com.fenravik.netcheck

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import com.fenravik.netcheck.data.HistoryStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HistoryScreenTest {
    @Test
    fun `history lists newest first, shares as CSV and clears`() {
        val history = HistoryStore(RuntimeEnvironment.getApplication())
        history.add("wifi", "первая")
        history.add("ping", "вторая")
        runApp { activity ->
            val screen = screenText()
            // The index of вторая must be non-negative and below that of первая, so a missing
            // entry fails too.
            assertTrue(screen, screen.indexOf("вторая") in 0 until screen.indexOf("первая"))

            tap("Поделиться CSV")
            val chooser = startedIntents(activity).single()
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The chooser wraps the real send intent in EXTRA_INTENT, and that intent's text must
            // equal the store's own CSV.
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals("text/csv", send.type)
            assertEquals(history.toCsv(), send.getStringExtra(Intent.EXTRA_TEXT))

            tap("Очистить")
            onNodeWithText("Записей нет").assertExists()
            assertEquals(emptyList<Any>(), history.list())
        }
    }
}

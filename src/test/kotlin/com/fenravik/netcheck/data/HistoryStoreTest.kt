/*
 * Tests HistoryStore directly against the Robolectric application context. It covers ordering and
 * the 500-record cap, CSV quoting, recovery from a damaged history.json, and clearing. Both
 * context and store are lazy, so they are created on first use inside a test.
 */
package com.fenravik.netcheck.data

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HistoryStoreTest {
    private val context by lazy { RuntimeEnvironment.getApplication() }
    private val store by lazy { HistoryStore(context) }

    @Test
    fun `newest first and capped at 500`() {
        // 501 adds, r0 to r500, one past the cap.
        repeat(501) { store.add("ping", "r$it") }
        val list = store.list()
        assertEquals(500, list.size)
        assertEquals("r500", list.first().summary)
        // r0, the oldest, was dropped.
        assertEquals("r1", list.last().summary)
    }

    @Test
    fun `csv doubles quotes in summary`() {
        store.add("speed", "say \"hi\", ok")
        val lines = store.toCsv().lines()
        assertEquals("timestamp,type,summary", lines[0])
        // The timestamp varies, so only the line's end is matched. The type is quoted, and the
        // summary is wrapped in quotes with each inner quote doubled.
        assertTrue(lines[1], lines[1].endsWith(",\"speed\",\"say \"\"hi\"\", ok\""))
    }

    @Test
    fun `corrupt file lists empty and the next add starts over`() {
        store.add("ping", "old")
        // A truncated JSON array, cut off mid-object.
        File(context.filesDir, "history.json").writeText("[{\"timestamp\":")
        assertEquals(emptyList<HistoryRecord>(), store.list())
        store.add("ping", "new")
        assertEquals(listOf("new"), store.list().map { it.summary })
    }

    @Test
    fun clear() {
        store.add("ping", "a")
        store.clear()
        assertEquals(emptyList<HistoryRecord>(), store.list())
        // An empty store still yields the header line with its trailing newline.
        assertEquals("timestamp,type,summary\n", store.toCsv())
    }
}

/*
 * Drives each single check from the start screen under Robolectric. Each test taps a check's
 * button, waits for the UI to settle, then asserts on the rendered text and on the newest record
 * the check wrote to history. History is read through a HistoryStore on the application context,
 * so assertions see what the app saved. gateClosed swaps the netcheck.networkCidr system property
 * for a range the device address falls outside and restores it afterwards, so one test can flip
 * the network gate mid-run. Slow checks are first polled with waitUntil under a timeout.
 */
package com.fenravik.netcheck

import android.net.NetworkCapabilities
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.fenravik.netcheck.data.HistoryStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChecksScreenTest {
    /**
     * A getter rather than a stored field, so each use builds a new HistoryStore over the
     * application's files.
     */
    private val history get() = HistoryStore(RuntimeEnvironment.getApplication())

    /** Runs block with the provider's network set to one the device is not in. */
    private fun gateClosed(block: () -> Unit) {
        val cidr = System.getProperty("netcheck.networkCidr")
        System.setProperty("netcheck.networkCidr", "192.0.2.0/24")
        try {
            block()
        } finally {
            System.setProperty("netcheck.networkCidr", cidr)
        }
    }

    @Test
    fun `connection check shows the public IP, its owner and the router IP`() = runApp {
        tap("Подключение")
        waitUntilIdle()
        onNodeWithText("Публичный IP: 127.0.0.1").assertExists()
        onNodeWithText("Москва, Москва, RU, AS64500 NetProvider").assertExists()
        onNodeWithText("IP роутера: 127.0.0.1").assertExists()
        assertEquals("IP: 127.0.0.1", history.list().first().summary)
    }

    @Test
    fun `sites check shows progress and results, and cancel stops it`() = runApp {
        tap("Сайты")
        // The sites run takes a while, so the test first waits up to 30 s for a progress line
        // starting with "Проверяем " before waiting for idle.
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText("Проверяем ", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        waitUntilIdle()
        // The regex wants the Selectel row's name, a dash and the error word on consecutive lines
        // of the screen text.
        assertTrue(Regex("Selectel\n—\nОшибка").containsMatchIn(screenText()))
        // Selectel is the only failing site, so the summary counts 4 of 5.
        assertEquals("Проверено сайтов: 4/5", history.list().first().summary)

        // A second run is started so that it can be cancelled while its Cancel button is on
        // screen.
        tap("Сайты")
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText("Отмена")).fetchSemanticsNodes().isNotEmpty() }
        tap("Отмена")
        waitUntilIdle()
        onNodeWithText("Проверка отменена").assertExists()
        // The count after the prefix depends on how far the run got before the cancel, so only the
        // prefix is checked.
        assertTrue(history.list().first().summary.startsWith("Отменено, проверено: "))
    }

    @Test
    fun `wifi check shows the network, signal, band and channel`() = runApp {
        tap("Wi-Fi")
        waitUntilIdle()
        // Each fragment of the Wi-Fi panel must exist as its own text node.
        listOf("Сеть: NetProvider-5G", "сигнал, -58 дБм", "5 ГГц", "канал 36").forEach { onNodeWithText(it).assertExists() }
    }

    @Test
    fun `on a cable the check describes the cable link`() = runApp(NetworkCapabilities.TRANSPORT_ETHERNET) {
        tap("Wi-Fi")
        waitUntilIdle()
        // The panel and the new history line.
        onAllNodesWithText("Кабель, lo, линк активен, ", substring = true).assertCountEquals(2)
    }

    @Test
    fun `speed test measures both ways, the loaded ping and the background traffic`() = runApp {
        tap("Скорость")
        waitUntil(timeoutMillis = 60_000) { onAllNodes(hasText("download: ", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        waitUntilIdle()
        val summary = history.list().first().summary
        // Both speeds must start with a digit from 1 to 9, so a speed below 1 Mbit/s fails, and
        // the summary must end with the load measured on lo before the test; the summary itself is
        // the failure message.
        assertTrue(summary, Regex("↓ [1-9][\\d.,]* Мбит/с, ↑ [1-9][\\d.,]* Мбит/с; нагрузка до замера: lo: ↓ .*").matches(summary))
        // The loaded ping in ms sits on the line just above its label.
        assertTrue(Regex("\\d+ мс\nпинг под нагрузкой").containsMatchIn(screenText()))
    }

    @Test
    fun `tv check passes on a live feed and is withheld outside the network`() = runApp {
        tap("ТВ")
        waitUntilIdle()
        onNodeWithText("СТС: ТВ-поток поступает", substring = true).assertExists()
        assertEquals("television", history.list().first().type)

        // The record count before the closed-gate run; it must not grow, because a withheld TV
        // check writes no history.
        val entries = history.list().size
        gateClosed {
            tap("ТВ")
            waitUntilIdle()
        }
        onNodeWithText("Проверка ТВ недоступна", substring = true).assertExists()
        assertEquals(entries, history.list().size)
    }

    @Test
    fun `gate check finds no account outside the network and the account inside`() = gateClosed {
        runApp {
            onNodeWithText("Не в сети NetProvider").assertExists()
            onNodeWithText("Не удалось определить счёт. Номер можно ввести вручную.").assertExists()
            System.setProperty("netcheck.networkCidr", "127.0.0.0/8")
            tap("Проверить доступ")
            waitUntilIdle()
            onNodeWithText("В сети NetProvider").assertExists()
            onNodeWithText("По текущему подключению определён лицевой счёт 100234. Номер попадёт в отчёт.").assertExists()
        }
    }
}

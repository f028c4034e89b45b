/*
 * Runs the full diagnostics end to end. The test types a contract number and starts the run. It
 * then checks that every stage label ends as done or error and that a verdict appears. Next it
 * taps each share target and inspects the intents the activity started, which must all carry the
 * same report text. The last part makes intent resolution strict and registers only a browser for
 * https VIEW, so Telegram has to fall back to its web share link.
 */
package com.fenravik.netcheck

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DiagnosticsScreenTest {
    @Test
    fun `full diagnostics ends every stage, gives a verdict and a report that is shared`() = runApp { activity ->
        onNode(hasSetTextAction()).performTextInput("  77-123 ")
        // Saved trimmed, shown as typed.
        assertEquals("77-123", activity.getSharedPreferences("netcheck", Context.MODE_PRIVATE).getString("contract", null))
        onNode(hasSetTextAction() and hasText("  77-123 ")).assertExists()

        tap("Полная диагностика")
        waitUntilIdle()
        val screen = screenText()
        // Every label must be followed on the next line by either the done word or the error word.
        STAGE_LABELS.values.forEach { label ->
            assertTrue(label, Regex("$label\n(готово|ошибка)").containsMatchIn(screen))
        }
        assertTrue(screen, "Итог: " in screen)
        // selectel.ru is left out of stubs/hosts, so that site fails like a DNS failure.
        assertTrue(screen, "Не открываются: Selectel." in screen)

        tap("Почта")
        tap("Telegram")
        tap("MAX")
        // Destructured in tap order: mail, then Telegram, then MAX.
        val (mail, telegram, max) = startedIntents(activity)
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:", mail.dataString)
        assertEquals("ExampleNet Net Check — отчёт", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        val report = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        // The contract was typed into the field, not found from the connection, so the report
        // marks it as entered by hand.
        assertTrue(report, "Договор: 77-123 (введён вручную)" in report)
        assertTrue(report, "Сайты: 4/5 доступно, не открывается: Selectel" in report)
        assertTrue(report, "Итог: " in report)
        assertEquals(listOf("org.telegram.messenger", "ru.oneme.app"), listOf(telegram, max).map { it.`package` })
        assertTrue(listOf(telegram, max).all { it.action == Intent.ACTION_SEND && it.getStringExtra(Intent.EXTRA_TEXT) == report })

        // Without Telegram on the phone the web share link opens in the browser.
        val app = RuntimeEnvironment.getApplication()
        // With checkActivities(true), Robolectric throws for an intent that no activity can
        // handle, so the Telegram package intent no longer resolves.
        shadowOf(app).checkActivities(true)
        val browser = ComponentName("com.example.browser", "Browser")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            browser,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") },
        )
        tap("Telegram")
        // This tap must start exactly one activity: the browser VIEW intent.
        val web = startedIntents(activity).single()
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertTrue(web.dataString!!.startsWith("https://t.me/share/url?text="))
        // The report text is URL-encoded into the link, so no raw space may appear.
        assertFalse(web.dataString!!.contains(' '))
    }
}

/*
 * Checks ShareHelper.buildReportText, the plain-text diagnostics report. full fills every field of
 * DiagnosticsReport, and the test looks for each expected line. bare leaves most fields empty and
 * requires an exact line list, so sections without data must disappear. The report time is passed
 * in, so the header does not depend on the clock.
 */
package com.fenravik.netcheck.share

import com.fenravik.netcheck.network.*
import java.text.SimpleDateFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ReportTextTest {
    // Local time, so the header reads the same in any time zone.
    private val now = SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-03-05 14:07")
    private val header = "Отчёт NetProvider Net Check — 05.03.2024, 14:07"

    /**
     * Builds a PingResult whose three name fields are the same string, with stats only when an
     * average is given.
     */
    private fun ping(name: String, avg: Double?, loss: Double? = null, jitter: Double? = null) =
        PingResult(name, name, name, avg?.let { PingStats(it, null, null, jitter, loss, 3) })

    private val full = DiagnosticsReport(
        brandName = "NetProvider", ip = "203.0.113.5", publicIp = "198.51.100.7", vpn = "Cloudflare",
        inFenraVikNetwork = true, downloadMbps = 95.0, uploadMbps = 40.0,
        ping = listOf(ping("Google", 12.4, 0.0, 1.25), ping("Yandex", null)),
        sites = listOf(
            SiteResult("ya", "Ya", "https://ya.ru", true, 200, 80, 300),
            SiteResult("vk", "VK", "https://vk.com", false, null, null, 5000, error = "Timeout"),
        ),
        wifi = WifiInfo(true, "Home", linkSpeedMbps = 866, connectionType = "wifi", band = "5", channel = 36, signalDbm = -55),
        contract = " 12345 ", contractByIp = true, errors = listOf("ping: timeout"),
        verdict = Verdict(VerdictLevel.WARN, "Title", listOf(VerdictItem(VerdictLevel.WARN, "Weak"))),
        gateway = ping("192.168.1.1", 3.6, 12.5),
        unloadedPingMs = 20.0, loadedPingMs = 180.4,
        dns = DnsResult(listOf("1.1.1.1", "8.8.8.8"), 25.0, 1, 4),
        traceTarget = "8.8.8.8", trace = listOf(TraceHop(1, "192.168.1.1", 1.2), TraceHop(2, null, null)),
        device = DeviceInfo("Android 15", "Pixel", "1.2", "10.0.0.5"),
    )

    @Test
    fun `filled report`() {
        // Rounding shown by the expected lines: 3.6 ms gives 4, loss 12.5% gives 13%, jitter 1.25
        // gives 1.3, and 180.4 gives 180; the contract is trimmed and dBm uses a minus sign.
        val lines = ShareHelper.buildReportText(full, now).lines()
        assertEquals(header, lines.first())
        listOf(
            "Ошибка этапа ping: timeout",
            "Договор: 12345 (определён по текущему подключению)",
            "Итог: Title", "• Weak",
            "Сеть NetProvider: да (IP 203.0.113.5)",
            "Трафик идёт через VPN/прокси: Cloudflare (IP 198.51.100.7)",
            "Подключение: Wi-Fi «Home», 5 ГГц, канал 36, сигнал −55 дБм, связь 866 Мбит/с",
            "Роутер 192.168.1.1: 4 мс, потери 13%",
            "Скорость: ↓ 95.0 Мбит/с, ↑ 40.0 Мбит/с",
            "Пинг под нагрузкой: 180 мс (без нагрузки 20 мс)",
            "Пинг:", "  Google: 12 мс, джиттер 1.3 мс, потери 0%", "  Yandex: нет ответа",
            "DNS: 25 мс, ошибок 1 из 4 (1.1.1.1, 8.8.8.8)",
            "Маршрут до 8.8.8.8: 192.168.1.1 (1 мс) → *",
            "Сайты: 1/2 доступно, не открывается: VK",
            "  VK:", "    Причина: Timeout",
            "Устройство: Android 15 (Pixel), приложение 1.2, локальный IP 10.0.0.5",
        ).forEach { assertTrue(it, it in lines) }
        // contractByIp = false switches the contract note to manual entry.
        assertTrue(ShareHelper.buildReportText(full.copy(contractByIp = false), now).contains("Договор: 12345 (введён вручную)"))
    }

    @Test
    fun `sections without data are left out`() {
        // Positional arguments run up to wifi. A contract of spaces counts as absent. The trace
        // has no traceTarget, so no route line is printed.
        val bare = DiagnosticsReport(
            "NetProvider", null, null, null, false, 95.0, null, emptyList(), emptyList(), null,
            contract = "  ", loadedPingMs = 50.0, trace = listOf(TraceHop(1, "192.168.1.1", 1.0)),
        )
        // A download speed without an upload prints no speed line, and the blank second line
        // stays.
        assertEquals(listOf(header, "", "Сеть NetProvider: нет (IP —)", "Пинг под нагрузкой: 50 мс"), ShareHelper.buildReportText(bare, now).lines())
    }
}

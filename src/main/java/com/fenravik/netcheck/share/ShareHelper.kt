package com.fenravik.netcheck.share

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.net.toUri
import com.fenravik.netcheck.network.WifiInfo
import com.fenravik.netcheck.network.description
import com.fenravik.netcheck.network.describeEthernet
import com.fenravik.netcheck.network.detailsText
import com.fenravik.netcheck.network.formatTraceHops
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToLong

/**
 * Отправка результатов диагностики. [buildReportText] готовит текст отчёта,
 * а share*-функции открывают его в почте/мессенджере через Intent.
 */
object ShareHelper {

    // Android-пакеты мессенджеров для прямого открытия.
    private const val TELEGRAM_PACKAGE = "org.telegram.messenger"
    private const val MAX_PACKAGE = "ru.oneme.app"

    /**
     * Текст отчёта по данным [DiagnosticsReport]: заголовок с датой, ошибки этапов,
     * вердикт, затем сеть, подключение, роутер, скорость, пинг, DNS, маршрут, сайты
     * и устройство. Разделы без данных пропускаются.
     */
    fun buildReportText(r: DiagnosticsReport, now: Date = Date()): String = buildString {
        // The Russian locale and fixed pattern give a stable header, e.g. "05.03.2024, 14:07",
        // whatever the device locale is.
        val time = SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale("ru")).format(now)
        appendLine("Отчёт ${r.brandName} Net Check — $time")

        // Ошибки этапов.
        r.errors.forEach { appendLine("Ошибка этапа $it") }

        // Телевидение — отдельной строкой.
        r.television?.let { appendLine("Телевидение Peers.TV: $it") }

        // Договор: только если он указан. Источник — явной фразой:
        // определён по подключению или введён вручную.
        val contract = r.contract?.trim()?.takeIf { it.isNotEmpty() }
        if (contract != null) {
            val source = if (r.contractByIp) "определён по текущему подключению"
                         else "введён вручную"
            appendLine("Договор: $contract ($source)")
        }

        // Вердикт сводки: заголовок + буллеты.
        r.verdict?.let { v ->
            appendLine()
            appendLine("Итог: ${v.title}")
            v.items.forEach { appendLine("• ${it.text}") }
        }

        // 1) Связность: в сети ли провайдера, IP; при VPN/прокси — его имя и публичный IP.
        appendLine()
        val direct = if (r.inFenraVikNetwork) "да" else "нет"
        appendLine("Сеть ${r.brandName}: $direct (IP ${r.ip ?: "—"})")
        r.vpn?.let { appendLine("Трафик идёт через VPN/прокси: $it (IP ${r.publicIp ?: "—"})") }

        // 2) Подключение и роутер.
        r.wifi?.let { appendLine("Подключение: ${connectionText(it)}") }
        r.gateway?.let { gw ->
            val avg = gw.stats?.avgMs
            // A missing average means the router did not answer; loss is shown only alongside an
            // average, e.g. avg 3.6 and loss 12.5 give "4 мс, потери 13%".
            val text = if (avg == null) "нет ответа"
                       else listOfNotNull(ms(avg), gw.stats?.lossPercent
                               ?.let { "потери ${it.roundToLong()}%" }).joinToString(", ")
            appendLine("Роутер ${gw.host}: $text")
        }

        // 3) Скорость и задержка. Скорость — только если есть оба направления.
        if (r.downloadMbps != null && r.uploadMbps != null) {
            appendLine("Скорость: ↓ ${mbps(r.downloadMbps)} Мбит/с, ↑ ${mbps(r.uploadMbps)} Мбит/с")
        }
        // Нагрузка на канале до замера.
        r.backgroundTraffic?.let { appendLine("Нагрузка до замера: ${it.description()}") }
        r.loadedPingMs?.let { loaded ->
            val note = r.unloadedPingMs?.let {
                " (без нагрузки ${ms(it)})"
            }.orEmpty()
            appendLine("Пинг под нагрузкой: ${ms(loaded)}$note")
        }
        if (r.ping.isNotEmpty()) {
            appendLine("Пинг:")
            r.ping.forEach { p ->
                val text = p.stats?.avgMs?.let { avg ->
                    listOfNotNull(ms(avg),
                        p.stats.jitterMs?.let { "джиттер ${"%.1f".format(Locale.US, it)} мс" },
                        p.stats.lossPercent?.let { "потери ${it.roundToLong()}%" })
                        .joinToString(", ")
                } ?: "нет ответа"
                appendLine("  ${p.name}: $text")
            }
        }

        // 4) DNS: среднее время, ошибки и список серверов.
        r.dns?.let { dns ->
            val text = dns.avgMs?.let { avg ->
                if (dns.failed > 0) "${ms(avg)}, ошибок ${dns.failed} из ${dns.total}" else ms(avg)
            } ?: "нет ответа"
            // An empty server list produces no parentheses at all; two servers give " (a, b)".
            val via = dns.servers.takeIf { it.isNotEmpty() }
                ?.joinToString(", ", prefix = " (", postfix = ")").orEmpty()
            appendLine("DNS: $text$via")
        }

        // 5) Трассировка.
        if (r.trace.isNotEmpty() && r.traceTarget != null) {
            appendLine("Маршрут до ${r.traceTarget}: ${formatTraceHops(r.trace)}")
        }

        // 6) Сайты: итог доступности и подробности по каждому.
        if (r.sites.isNotEmpty()) {
            val ok = r.sites.count { it.ok }
            val down = r.sites.filter { !it.ok }.map { it.name }
            val avail = "Сайты: $ok/${r.sites.size} доступно" +
                down.takeIf { it.isNotEmpty() }?.let { ", не открывается: ${it.joinToString(", ")}" }.orEmpty()
            appendLine(avail)
            // Each line of the site details is indented by four spaces so that multi-line details
            // stay nested under the site name.
            r.sites.forEach { site -> appendLine("  ${site.name}:").also {
                site.detailsText().lineSequence().forEach { line -> appendLine("    $line") }
            } }
        }

        // 7) Устройство — в самом конце.
        r.device?.let { d ->
            appendLine()
            val local = d.localIp?.let { ", локальный IP $it" }.orEmpty()
            appendLine("Устройство: ${d.osVersion} (${d.model}), приложение ${d.appVersion}$local")
        }
    }.trim()

    /** Краткое описание подключения: тип, для Wi-Fi — имя сети, диапазон, канал, сигнал и скорость связи. */
    private fun connectionText(w: WifiInfo): String {
        return when (w.connectionType) {
            "wifi" -> {
                // Blank SSIDs and placeholder names beginning with "Неизвестно" are dropped, so
                // the line reads just "Wi-Fi" rather than showing a meaningless name.
                val ssid = w.ssid?.takeIf { it.isNotBlank() && !it.startsWith("Неизвестно") }
                val params = listOfNotNull(
                    w.band?.let { "${it.replace('.', ',')} ГГц" },
                    w.channel?.let { "канал $it" },
                    w.signalDbm?.let { "сигнал ${it.toString().replace('-', '−')} дБм" }
                        ?: w.signalPercent?.let { "сигнал $it%" },
                    w.linkSpeedMbps?.let { "связь $it Мбит/с" },
                )
                val head = "Wi-Fi" + (ssid?.let { " «$it»" } ?: "")
                // Example: head "Wi-Fi «Home»" with params ["5,0 ГГц", "канал 36"] gives "Wi-Fi
                // «Home», 5,0 ГГц, канал 36". With no params only the head is returned, with no
                // trailing comma.
                if (params.isEmpty()) head else params.joinToString(separator = ", ", prefix = "$head, ")
            }
            "ethernet" -> describeEthernet(w.ethernet)
            "cellular" -> "Мобильная сеть"
            else -> if (w.connected) "Wi-Fi" else "не определено"
        }
    }

    /** «N мс». */
    private fun ms(v: Double) = "${v.roundToLong()} мс"

    /** Скорость в Мбит/с, одна цифра после точки. */
    private fun mbps(v: Double) = "%.1f".format(Locale.US, v)

    /**
     * Отправка письмом через [Intent.ACTION_SENDTO] с `mailto:` — открывает почтовый клиент.
     * Тема и текст отчёта передаются в extras. Без почтового приложения — тихий no-op.
     */
    fun shareViaEmail(context: Context, subject: String, text: String) {
        // Without a mail client startActivity throws ActivityNotFoundException; runCatching
        // swallows it, along with any other exception, so the call silently does nothing.
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_SENDTO).apply {
                    // A bare mailto: URI with no address restricts resolution to mail apps; the
                    // recipient is left for the user to fill in.
                    data = "mailto:".toUri()   // только чтобы выбрать именно почтовые приложения
                    putExtra(Intent.EXTRA_SUBJECT, subject)
                    putExtra(Intent.EXTRA_TEXT, text)
                }
            )
        }
    }

    /**
     * В Telegram: текст через [Intent.EXTRA_TEXT]. Если Telegram не установлен —
     * веб-шаринг `t.me/share/url`.
     */
    fun shareViaTelegram(context: Context, text: String) =
        shareViaAppOrWeb(context, TELEGRAM_PACKAGE, text,
            "https://t.me/share/url?text=" + encode(text))

    /**
     * В MAX: текст через [Intent.EXTRA_TEXT]. Если MAX не установлен — веб-шаринг
     * `max.ru/:share` со всем текстом в `text=`.
     */
    fun shareViaMax(context: Context, text: String) =
        shareViaAppOrWeb(context, MAX_PACKAGE, text,
            "https://max.ru/:share?text=" + encode(text))

    /**
     * Общий канал (SEND) с принудительным [packageName]; если приложения нет на устройстве —
     * открываем [fallbackUrl] в браузере.
     */
    private fun shareViaAppOrWeb(
        context: Context, packageName: String, text: String, fallbackUrl: String,
    ) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
            // The explicit package skips the chooser. If the app is absent, startActivity throws
            // ActivityNotFoundException, which triggers the web fallback below.
            setPackage(packageName)
        }
        try {
            context.startActivity(send)
        } catch (e: ActivityNotFoundException) {
            // Целевого приложения нет — текст всё равно доедет через веб-шаринг.
            runCatching {
                // Only reached when the explicit-package SEND failed. runCatching keeps a missing
                // browser from crashing the share; in that case nothing is opened and no error is
                // reported.
                context.startActivity(Intent(Intent.ACTION_VIEW, fallbackUrl.toUri()))
            }
        }
    }

    /** URL-кодирование текста для параметра ссылки. */
    private fun encode(text: String): String = URLEncoder.encode(text, "UTF-8")
}

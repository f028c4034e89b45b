/*
 * Turns collected measurements into a verdict. If the device is outside the network, the result is
 * one FAIL item and nothing else is checked. Otherwise each check may add findings with a level,
 * in a fixed order. The maximum level picks the title, and an empty findings list becomes a single
 * OK item.
 */
package com.fenravik.netcheck.network

import com.fenravik.netcheck.AppConfig
import com.fenravik.netcheck.network.VerdictLevel.FAIL
import com.fenravik.netcheck.network.VerdictLevel.INFO
import com.fenravik.netcheck.network.VerdictLevel.OK
import com.fenravik.netcheck.network.VerdictLevel.WARN
import com.fenravik.netcheck.network.VerdictThresholds as T
import kotlin.math.roundToLong

/**
 * Holds a title for each of the four levels used in this file, so getValue below always finds one.
 */
private val titles = mapOf(
    OK to "Сеть в порядке",
    INFO to "Сеть в порядке, есть замечания",
    WARN to "Есть проблемы, которые могут мешать",
    FAIL to "Обнаружена неисправность",
)

/**
 * Rounds to the nearest whole millisecond, so 12.6 becomes "13 мс".
 */
private fun ms(v: Double) = "${v.roundToLong()} мс"

/**
 * Verdict from the measurements: each finding gets a level and the worst one sets the overall
 * level. Bounds "from which" to warn (VerdictThresholds) are inclusive; "below which" ones are not.
 */
fun computeVerdict(input: VerdictInput): Verdict {
    // Returns early, so no other measurement can add findings or change the level.
    if (!input.inNetwork) {
        return Verdict(FAIL, titles.getValue(FAIL), listOf(VerdictItem(FAIL,
            "Устройство не в сети ${AppConfig.brandName}: проверки не выполнялись. Подключитесь к домашней сети и отключите VPN.")))
    }
    val items = mutableListOf<VerdictItem>()
    // Findings appear in the verdict in the order the checks below call this helper.
    fun add(level: VerdictLevel, text: String) { items += VerdictItem(level, text) }

    input.vpn?.let { add(WARN, "Трафик идёт через VPN/прокси ($it): замеры описывают его, а не ваше подключение.") }

    val c = input.connection
    // Only a known link rate strictly below the limit counts, so a null rate never reports a slow
    // link.
    val slowLink = c?.linkMbps?.takeIf { it < T.slowLinkMbps }
    when (c?.type) {
        "wifi" -> {
            // dBm takes precedence when present, and percent is used only without it. With neither
            // value, the signal counts as not weak.
            val weak = c.signalDbm?.let { it < T.weakSignalDbm } ?: c.signalPercent?.let { it < T.weakSignalPercent } ?: false
            if (weak) add(WARN, "Слабый сигнал Wi-Fi (${c.signalDbm?.let { "$it дБм" } ?: "${c.signalPercent}%"}): подойдите ближе к роутеру.")
            if (c.band == "2.4") add(INFO, "Wi-Fi в диапазоне 2,4 ГГц: в диапазоне 5 ГГц скорость обычно выше.")
            slowLink?.let { add(WARN, "Скорость связи с роутером ${it.roundToLong()} Мбит/с — меньше ${T.slowLinkMbps.roundToLong()} Мбит/с.") }
        }
        "ethernet" -> {
            if (c.ethernet?.state == "down") add(FAIL, "Кабель не подключён или порт роутера не активен.")
            slowLink?.let { add(WARN, "Линк по кабелю ${it.roundToLong()} Мбит/с — меньше ${T.slowLinkMbps.roundToLong()} Мбит/с.") }
            if (c.ethernet?.duplex == "half") add(WARN, "Порт работает в полудуплексе: проверьте кабель.")
        }
        "cellular" -> add(INFO, "Телефон в мобильной сети: замеры относятся к ней, а не к домашнему подключению.")
    }

    // Only ethernet uses the wired latency limit; every other connection type, including an
    // unknown one, uses the Wi-Fi limit.
    input.gateway?.let { g ->
        val slowMs = if (c?.type == "ethernet") T.gatewayWiredSlowMs else T.gatewayWifiSlowMs
        // Loss is tested first, so a lossy gateway gets only the FAIL item and no separate
        // slowness warning. Unknown loss counts as 0.
        when {
            (g.lossPercent ?: 0.0) >= T.gatewayLossFail -> add(FAIL, "Потери до роутера ${g.lossPercent?.roundToLong()}%.")
            g.avgMs != null && g.avgMs >= slowMs -> add(WARN, "Роутер отвечает медленно: ${ms(g.avgMs)}.")
        }
    }

    val idle = input.operatorPing?.avgMs
    input.operatorPing?.let { p ->
        when {
            (p.lossPercent ?: 0.0) >= T.operatorLossFail -> add(FAIL, "Потери до сервера ${AppConfig.brandName} ${p.lossPercent?.roundToLong()}%.")
            // Reached only when loss is unknown or below the fail limit, for example 0% loss with
            // no average.
            idle == null -> add(FAIL, "Сервер ${AppConfig.brandName} не отвечает на пинг.")
            idle >= T.operatorSlowMs -> add(WARN, "Высокая задержка до сервера ${AppConfig.brandName}: ${ms(idle)}.")
        }
    }
    val loaded = input.loadedPingMs
    // For example, idle 20 ms and loaded 120 ms is a rise of 100 ms, which warns if it reaches
    // T.bufferbloatMs.
    if (idle != null && loaded != null && loaded - idle >= T.bufferbloatMs) {
        add(WARN, "Под нагрузкой задержка растёт до ${ms(loaded)} (без нагрузки ${ms(idle)}): канал перегружается.")
    }

    input.dns?.let { d ->
        when {
            // Requiring total > 0 keeps an empty test (0 of 0) from counting as a total DNS
            // failure.
            d.total > 0 && d.failed >= d.total -> add(FAIL, "DNS не отвечает: ни один адрес не определён.")
            d.failed > 0 -> add(WARN, "DNS: ошибок ${d.failed} из ${d.total}.")
            d.avgMs != null && d.avgMs >= T.dnsSlowMs -> add(WARN, "DNS отвечает медленно: ${ms(d.avgMs)}.")
        }
    }

    val down = input.sites.filter { !it.ok }
    if (down.isNotEmpty()) {
        // All sites down is FAIL and only some down is WARN. An empty site list never reaches this
        // line.
        add(if (down.size == input.sites.size) FAIL else WARN, "Не открываются: ${down.joinToString(", ") { it.name }}.")
    }

    if (input.backgroundTraffic?.busy == true) add(INFO, "Во время замера уже шла передача данных: скорость может быть занижена.")

    // The names appear in parentheses only when at least one attempt exists; otherwise the message
    // has no suffix.
    input.television?.takeIf { !it.ok }?.let { tv ->
        val names = tv.attempts.takeIf { it.isNotEmpty() }?.joinToString(", ", " (", ")", transform = TvAttemptName).orEmpty()
        add(WARN, "Прямой эфир ТВ не проходит$names.")
    }

    if (input.errors.isNotEmpty()) add(WARN, "Этапов с ошибками: ${input.errors.size}, подробности в отчёте.")

    // Falls back to OK when no finding was added.
    val level = items.maxOfOrNull { it.level } ?: OK
    return Verdict(level, titles.getValue(level), items.ifEmpty { listOf(VerdictItem(OK, "Проблем не обнаружено.")) })
}

/*
 * Estimates background network throughput by reading byte counters twice across a wait and
 * converting the difference to megabits per second. measureTraffic supplies a reader that prefers
 * the active interface's sysfs counters and falls back to device-wide TrafficStats totals.
 * sampleTraffic takes the two readings and hands them to trafficRate, which validates them and
 * computes the rates. Any failure becomes an unavailable TrafficLoad carrying the message, and
 * description() renders either outcome as user-facing text.
 */
package com.fenravik.netcheck.network

import android.content.Context
import android.net.TrafficStats
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

data class TrafficLoad(
    val available: Boolean,
    val interfaceName: String? = null,
    val scope: String = "interface",
    val rxMbps: Double? = null,
    val txMbps: Double? = null,
    val sampleMs: Long? = null,
    val busy: Boolean = false,
    val error: String? = null
)

/**
 * Оценивает фоновую нагрузку в канале по приросту счётчиков Linux за интервал.
 * Pure-функция — не обращается к ядру и не использует корутины.
 */
internal fun trafficRate(before: TrafficSnapshot, after: TrafficSnapshot, elapsedMs: Long): TrafficLoad {
    /**
     * A require failure throws IllegalArgumentException, which sampleTraffic catches and reports
     * as an unavailable load.
     */
    require(before.interfaceName == after.interfaceName && before.scope == after.scope) {
        "Подключение или источник счётчиков изменились"
    }
    /**
     * A counter that shrank between reads, or a zero interval, would give a negative or infinite
     * rate, so no result is computed.
     */
    require(elapsedMs > 0 && before.rx >= 0 && before.tx >= 0 && after.rx >= before.rx && after.tx >= before.tx) {
        "Счётчики сброшены или недоступны"
    }
    /**
     * Multiplying by 8 turns bytes into bits, dividing by the milliseconds gives kilobits per
     * second, and dividing by 1000 gives Mbit/s. For example, 3,000,000 bytes over 3000 ms gives
     * 8.0.
     */
    val rx = (after.rx - before.rx) * 8.0 / elapsedMs / 1000.0
    val tx = (after.tx - before.tx) * 8.0 / elapsedMs / 1000.0
    /**
     * busy is set when either direction reaches 1.0 Mbit/s.
     */
    return TrafficLoad(
        available = true,
        interfaceName = after.interfaceName,
        scope = after.scope,
        rxMbps = rx,
        txMbps = tx,
        sampleMs = elapsedMs,
        busy = maxOf(rx, tx) >= 1.0
    )
}

/**
 * Замеряет фоновый трафик через заданные окружением операции. Монотонный clock
 * защищает от внезапных изменений wall-time, корректно отменяемый таймер не
 * преобразуется в ошибку сети, а исключение чтения счётчиков становится
 * недоступной нагрузкой вместо падения проверки.
 */
suspend fun sampleTraffic(
    read: () -> TrafficSnapshot,
    wait: suspend () -> Unit = { delay(3000) },
    now: () -> Long = { System.nanoTime() / 1_000_000 }
): TrafficLoad = try {
    val before = read()
    // The timestamp is taken after the first read, so the interval covers the wait and the second
    // read but not the first.
    val beforeAt = now()
    wait()
    val after = read()
    trafficRate(before, after, now() - beforeAt)
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    TrafficLoad(available = false, error = e.message)
}

suspend fun measureTraffic(context: Context): TrafficLoad = sampleTraffic(read = {
    val iface = NetworkTools.getTrafficInterface(context)
        ?: error("Активный интерфейс не определён")
    require(iface.matches(Regex("[\\w.:-]+"))) { "Неизвестный интерфейс" }
    runCatching {
        // Any failure opening or parsing these files falls through to getOrElse.
        val root = File("/sys/class/net/$iface/statistics")
        TrafficSnapshot(
            iface, "interface",
            File(root, "rx_bytes").readText().trim().toLong(),
            File(root, "tx_bytes").readText().trim().toLong()
        )
    }.getOrElse {
        // Negative device totals are rejected by the check that follows, and the "device" scope
        // makes description() warn about the fallback.
        TrafficSnapshot(iface, "device", TrafficStats.getTotalRxBytes(), TrafficStats.getTotalTxBytes())
    }.also { require(it.rx >= 0 && it.tx >= 0) { "Система не предоставляет счётчики трафика" } }
})

fun TrafficLoad.description(): String {
    if (!available) {
        return "Фоновая нагрузка не определена: ${error ?: "счётчики недоступны"}"
    }
    val scopeName = if (scope == "device") {
        "Всё устройство (счётчики интерфейса $interfaceName недоступны; VPN может влиять на цифры)"
    } else interfaceName
    // Locale.US keeps a dot as the decimal separator; a null sampleMs prints as 0.0, and 3000 ms
    // prints as 3.0.
    return "$scopeName: ↓ ${"%.2f".format(Locale.US, rxMbps)}, ↑ ${"%.2f".format(Locale.US, txMbps)} Мбит/с " +
        "за ${"%.1f".format(Locale.US, (sampleMs ?: 0L) / 1000.0)} с." +
        if (busy) " Уже идёт передача данных — приостановите загрузки и повторите замер."
        else " Значительной фоновой передачи не обнаружено."
}

/*
 * Reads a wired interface's carrier, speed and duplex from sysfs into an EthernetInfo, and turns
 * such a record into one comma-separated summary line. Any file that cannot be read falls back to
 * null or "unknown".
 */
package com.fenravik.netcheck.network

import java.io.File

/** Читает состояние проводного интерфейса из sysfs (только Linux/Android). */
fun readEthernetInfo(iface: String?): EthernetInfo {
    // A null name, or one with any character outside letters, digits, underscore, dot and hyphen,
    // returns a default EthernetInfo without reading any files.
    if (iface == null || !iface.matches(Regex("[a-zA-Z0-9_.-]+"))) {
        return EthernetInfo()
    }
    fun readField(name: String): String? =
        runCatching { File("/sys/class/net/$iface/$name").readText().trim() }.getOrNull()

    val state = when (readField("carrier")) {
        "1" -> "up"
        "0" -> "down"
        else -> "unknown"
    }
    val speed = if (state == "up") {
        // Speed is read only while the link is up, and values of zero or below become null.
        readField("speed")?.toIntOrNull()?.takeIf { it > 0 }
    } else {
        null
    }
    val duplex = when (val raw = readField("duplex")) {
        "full", "half" -> raw
        else -> "unknown"
    }
    return EthernetInfo(state, speed, duplex, iface)
}

fun describeEthernet(e: EthernetInfo?): String =
    listOf(
        "Кабель",
        e?.interfaceName,
        when (e?.state) {
            "up" -> "линк активен"
            "down" -> "линк отсутствует"
            else -> "статус порта неизвестен"
        },
        if (e?.linkMbps != null) "линк ${e.linkMbps} Мбит/с" else "скорость линка недоступна",
        when (e?.duplex) {
            "full" -> "полный дуплекс"
            "half" -> "полудуплекс"
            else -> "дуплекс неизвестен"
        },
    ).filterNotNull().joinToString(", ")

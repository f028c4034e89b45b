package com.fenravik.netcheck.network

/**
 * Only connected is required. Every other field has a default, so a disconnected state needs no
 * Wi-Fi data. Null means the value is unknown, not zero.
 */
data class WifiInfo(
    val connected: Boolean,
    val ssid: String? = null,
    /** Качество сигнала в процентах. */
    val signalPercent: Int? = null,
    /** Скорость линка «по протоколу», в Мбит/с. */
    val linkSpeedMbps: Int? = null,
    /** Рабочая частота в МГц, если доступна. */
    val frequencyMhz: Int? = null,
    /** Как подключено; «unknown» — не определить. */
    val connectionType: String = "unknown",
    /** Диапазон Wi-Fi: «2.4» / «5» / «6», null — нет Wi-Fi-линка. */
    val band: String? = null,
    /** Номер канала Wi-Fi. */
    val channel: Int? = null,
    /** Сырой уровень сигнала в dBm. */
    val signalDbm: Int? = null,
    /** Сведения о проводном подключении; null, если их нет. */
    val ethernet: EthernetInfo? = null,
)

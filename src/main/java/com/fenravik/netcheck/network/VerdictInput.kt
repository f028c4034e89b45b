package com.fenravik.netcheck.network

/**
 * Сырой вход вердикта — снимок всего, что просканировали и измерили.
 *
 * @param inNetwork сканировали ли локальную сеть.
 * @param vpn активный VPN, если есть.
 * @param gateway измерение шлюза (null, если шлюз не нашли).
 * @param operatorPing измерение пинга до оператора. null = не мерили.
 * @param dns измерение скорости DNS.
 * @param sites измеренные сайты.
 * @param errors ошибки сканирования.
 */
data class VerdictInput(
    val inNetwork: Boolean,
    val vpn: String? = null,
    /**
     * Сетевое подключение: тип + сигнал + параметры Wi-Fi линка (диапазон/скорость).
     * null = не измерено.
     */
    val connection: VerdictConnection? = null,
    val gateway: VerdictGateway? = null,
    val operatorPing: VerdictPing? = null,
    /** Пинг под нагрузкой, мс. null = не мерили. */
    val loadedPingMs: Double? = null,
    val dns: VerdictDns? = null,
    val sites: List<VerdictSite> = emptyList(),
    val errors: List<String> = emptyList(),
    /** Фоновый трафик. null = не мерили. */
    val backgroundTraffic: TrafficLoad? = null,
    /** Результат телетеста. null = телетест не прогоняли. */
    val television: TvResult? = null,
)

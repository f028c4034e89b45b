package com.fenravik.netcheck.network

/**
 * Пороги вердикта — рабочее соглашение, а не строгая метрология:
 * границы, начиная с которых пользователя стоит предупредить.
 */
object VerdictThresholds {
    /** Среднее RTT до шлюза Wi-Fi, мс: закономерно выше, чем по проводу. */
    const val gatewayWifiSlowMs: Double = 30.0

    /** Среднее RTT до шлюза по проводу/USB-Ethernet, мс: порог «медленный». */
    const val gatewayWiredSlowMs: Double = 10.0

    /** Среднее RTT до сотового оператора, мс: медленный радио-доступ. */
    const val operatorSlowMs: Double = 50.0

    /** Потери до шлюза, %. */
    const val gatewayLossFail: Double = 5.0

    /** Потери до сотового оператора, %. */
    const val operatorLossFail: Double = 2.0

    /** Рост средней задержки под нагрузкой над простоем, мс — bufferbloat. */
    const val bufferbloatMs: Double = 100.0

    /** Скорость линка, Мбит/с, ниже которой линк считается медленным. */
    const val slowLinkMbps: Double = 200.0

    /** Качество сигнала, %, ниже которого сигнал считается слабым. */
    const val weakSignalPercent: Int = 40

    /** Уровень сигнала, dBm, ниже которого сигнал считается слабым. */
    const val weakSignalDbm: Int = -70

    /** Порог медленного DNS-ответа, мс. */
    const val dnsSlowMs: Double = 150.0
}

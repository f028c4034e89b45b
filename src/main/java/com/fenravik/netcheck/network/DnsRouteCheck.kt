package com.fenravik.netcheck.network

/** Результат проверки DNS и маршрута со списком ошибок */
data class DnsRouteCheck(
    val dns: DnsResult?,
    val trace: List<TraceHop>,
    val errors: List<String>,
)

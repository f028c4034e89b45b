package com.fenravik.netcheck.network

/**
 * Сервис, проверенный для вердикта. [name] — его человеческий ярлык
 * (например «Яндекс»), [ok] — отдал ли он ответ.
 */
data class VerdictSite(
    val name: String,
    val ok: Boolean,
)

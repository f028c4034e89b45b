package com.fenravik.netcheck.network

// ─── Частота → диапазон и номер канала ───────────────────────────────
//
// Чистые функции без Android-типов. Пограничные значения (2484 =
// канал 14, 5935 = канал 2 в 6 ГГц) обрабатываются отдельно.

/**
 * Диапазон Wi-Fi по частоте: «2.4» / «5» / «6», либо null, когда
 * частота неизвестна.
 */
fun wifiBandFromFrequency(frequencyMhz: Int?): String? = when {
    frequencyMhz == null || frequencyMhz <= 0 -> null
    frequencyMhz < 3_000 -> "2.4"
    // Below 5925 counts as 5 GHz, so 5925 and above, including 5935, count as 6 GHz.
    frequencyMhz < 5_925 -> "5"
    else -> "6"
}

/**
 * Диапазон по номеру канала. Каналы 1..14 — это 2.4 GHz, всё остальное 5 ГГц;
 * 6 ГГц по каналу не определяется, только по частоте.
 */
fun wifiBandFromChannel(channel: Int?): String? = when {
    channel == null || channel <= 0 -> null
    channel <= 14 -> "2.4"
    else -> "5"
}

/**
 * Номер канала по частоте (для отображения, не для классификации).
 * 2484 = канал 14; 5935 = канал 2 в диапазоне 6 ГГц. Всё за пределом
 * таблицы → null.
 */
fun wifiChannelFromFrequency(frequencyMhz: Int?): Int? = when {
    frequencyMhz == null || frequencyMhz <= 0 -> null
    frequencyMhz == 2_484 -> 14
    // Channels 1..13 sit 5 MHz apart from a 2407 base: 2412 gives 1 and 2472 gives 13.
    frequencyMhz in 2_412..2_472 -> (frequencyMhz - 2_407) / 5
    // Uses a 4000 MHz base, so 4920 gives channel 184.
    frequencyMhz in 4_910..4_980 -> (frequencyMhz - 4_000) / 5
    // 5180 gives (5180 - 5000) / 5 = 36.
    frequencyMhz in 5_000..5_920 -> (frequencyMhz - 5_000) / 5
    frequencyMhz == 5_935 -> 2
    // 6 GHz numbering restarts from a 5950 base: 5955 gives 1 and 7115 gives 233.
    frequencyMhz in 5_955..7_115 -> (frequencyMhz - 5_950) / 5
    else -> null
}

/*
 * Turns raw ping text into PingStats by extracting reply times and loss percentage with regexes,
 * then deriving average, minimum, maximum and jitter.
 */
package com.fenravik.netcheck.network

fun parsePingOutput(output: String): PingStats {
    // Matches both time=12.3 ms and time<1 ms; a decimal comma such as 12,5 is read as 12.5.
    val timeRegex = Regex("""time[=<]\s*([\d.,]+)\s*ms""", RegexOption.IGNORE_CASE)
    val times = output.lineSequence().mapNotNull { line ->
        timeRegex.find(line)?.groupValues?.get(1)
            ?.replace(',', '.')
            ?.toDouble()
    }.toList()

    val lossRegex = Regex("""([\d.,]+)\s*%\s*packet loss""", RegexOption.IGNORE_CASE)
    val lossPercent = lossRegex.find(output)?.groupValues?.get(1)
        ?.replace(',', '.')
        ?.toDoubleOrNull()

    val avg = times.takeIf { it.isNotEmpty() }?.average()
    val min = times.minOrNull()
    val max = times.maxOrNull()

    // Jitter is the mean absolute change between consecutive replies: 10, 14, 12 ms give (4 + 2) /
    // 2 = 3 ms; fewer than two replies give null.
    val jitter = if (times.size > 1) {
        times.zipWithNext().sumOf { (a, b) -> kotlin.math.abs(b - a) } / (times.size - 1)
    } else null

    return PingStats(
        avgMs = avg,
        minMs = min,
        maxMs = max,
        jitterMs = jitter,
        lossPercent = lossPercent,
        samples = times.size,
    )
}

/*
 * Turns textual ping output into a TraceProbe and renders a list of TraceHop values as one
 * arrow-joined line. parseTraceProbe scans the output twice. The first pass looks for an echo
 * reply line, which marks the target as reached. The second looks for a "From … exceeded" line
 * from an intermediate router. If neither is found, it returns a probe with no IP, no time and
 * reached false.
 */
package com.fenravik.netcheck.network

import kotlin.math.roundToLong

private val ipv4InLine = Regex("\\b(\\d{1,3}(?:\\.\\d{1,3}){3})\\b")
/**
 * Both passes try this pattern before ipv4InLine, so an address in parentheses wins over one that
 * appears earlier in the line.
 */
private val ipv4InParens = Regex("\\((\\d{1,3}(?:\\.\\d{1,3}){3})\\)")
private val replyTime = Regex("time[=<]\\s*([\\d.,]+)\\s*ms", RegexOption.IGNORE_CASE)

fun parseTraceProbe(output: String): TraceProbe {
    // A reply line means the target was reached.
    output.lineSequence().forEach { raw ->
        val line = raw.trim()
        if (line.contains("bytes from", ignoreCase = true)) {
            val after = line.substringAfter("from ", line)
            val ip = ipv4InParens.find(after)?.groupValues?.get(1) ?: ipv4InLine.find(after)?.groupValues?.get(1)
            // Comma separators are normalised, so "time=12,5 ms" gives 12.5 and "time<1 ms" gives
            // 1.0; unparsable text yields null.
            val ms = replyTime.find(line)?.groupValues?.get(1)?.replace(',', '.')?.toDoubleOrNull()
            return TraceProbe(ip, ms, reached = true)
        }
    }
    // Otherwise an intermediate hop answered with "time exceeded".
    output.lineSequence().forEach { raw ->
        val line = raw.trim()
        if (line.startsWith("From", ignoreCase = true) && line.contains("exceeded", ignoreCase = true)) {
            // Skips the four characters of "From" so the address search covers only the rest of
            // the line.
            val after = line.substring(4)
            val ip = ipv4InParens.find(after)?.groupValues?.get(1) ?: ipv4InLine.find(after)?.groupValues?.get(1)
            return TraceProbe(ip, null, reached = false)
        }
    }
    return TraceProbe(null, null, reached = false)
}

fun formatTraceHops(hops: List<TraceHop>): String =
    hops.joinToString(" → ") { h ->
        when {
            h.ip == null -> "*"
            // roundToLong rounds ties upward, so 12.5 is shown as 13; an IP without a time is
            // shown bare.
            h.ms != null -> "${h.ip} (${h.ms.roundToLong()} мс)"
            else -> h.ip
        }
    }

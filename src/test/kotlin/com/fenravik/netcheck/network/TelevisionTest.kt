/*
 * Tests the TV check's parts in isolation. tvUrl resolves playlist entries against the first
 * configured channel URL and rejects anything off that host and path. parseTvPlaylist reads media
 * and master playlists, and inspectTvTs checks an MPEG-TS segment for moving video. ts builds
 * synthetic segments of 188-byte packets so that timing and packet faults can be set exactly. Each
 * rejected case must throw IllegalArgumentException.
 */
package com.fenravik.netcheck.network

import com.fenravik.netcheck.AppConfig
import org.junit.Assert.*
import org.junit.Test

class TelevisionTest {
    private val base = AppConfig.tvChannels.first().url // https://hls.provider.example/streaming/…/playlist.m3u8
    /**
     * The playlist's directory, against which relative entries resolve.
     */
    private val dir = base.substringBeforeLast('/')

    private fun rejects(block: () -> Unit) = assertThrows(IllegalArgumentException::class.java) { block() }

    @Test
    fun `tv urls stay on the tv host under streaming`() {
        assertEquals("$dir/seg-1.ts", tvUrl("seg-1.ts", base))
        // Rejected cases: another host, plain http, an absolute path, climbing out with .., an
        // explicit port, and user info.
        listOf(
            "https://other.example/streaming/a.ts", "http://hls.provider.example/streaming/a.ts",
            "/live/a.ts", "../../../../a.ts", "https://hls.provider.example:8443/streaming/a.ts",
            "https://user@hls.provider.example/streaming/a.ts",
        ).forEach { rejects { tvUrl(it, base) } }
    }

    @Test
    fun `media and master playlists, bad ones rejected`() {
        // A blank line and a title after the duration are skipped, and each EXTINF duration
        // applies to the next URI.
        val media = parseTvPlaylist("#EXTM3U\n#EXTINF:6.0,\nseg-1.ts\n#EXTINF:5.5,live\n\nseg-2.ts\n", base)
        assertEquals(listOf(TvSegment("$dir/seg-1.ts", 6.0), TvSegment("$dir/seg-2.ts", 5.5)), media.segments)
        assertNull(media.variant)
        val master = parseTvPlaylist("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=2\nhi/index.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=1\nlo/index.m3u8\n", base)
        // A master playlist yields the hi variant resolved against the directory and no segments.
        assertEquals(TvPlaylist(variant = "$dir/hi/index.m3u8"), master)
        // Rejected cases: HTML, a playlist with EXT-X-ENDLIST, a non-numeric or zero duration, no
        // segments at all, and a segment on another host.
        listOf(
            "<html></html>", "#EXTM3U\n#EXTINF:6,\na.ts\n#EXT-X-ENDLIST", "#EXTM3U\n#EXTINF:abc,\na.ts",
            "#EXTM3U\n#EXTINF:0,\na.ts", "#EXTM3U\n#EXT-X-TARGETDURATION:6", "#EXTM3U\n#EXTINF:6,\nhttps://x.example/streaming/a.ts",
        ).forEach { rejects { parseTvPlaylist(it, base) } }
    }

    // PID 0x100; packet i starts a video PES with pts[i] if there is one.
    private fun ts(pts: List<Long>, packets: Int = 10, adaptation: Int? = null): ByteArray {
        // Every byte starts as 0xFF; only headers and PES starts are written over it.
        val b = ByteArray(188 * packets) { -1 }
        for (i in 0 until packets) {
            val o = i * 188
            // Sync byte 0x47. Bytes 1 and 2 give PID 0x100, and 0x10 means payload only with
            // continuity counter 0.
            b[o] = 0x47; b[o + 1] = 0x01; b[o + 2] = 0x00; b[o + 3] = 0x10
            val t = pts.getOrNull(i) ?: continue
            // 0x41 also sets the payload unit start bit on the same PID.
            b[o + 1] = 0x41
            var p = o + 4
            // 0x30 means an adaptation field before the payload, so the PES header moves past the
            // length byte and that many 0xFF bytes.
            if (adaptation != null) { b[o + 3] = 0x30; b[p] = adaptation.toByte(); p += 1 + adaptation }
            // PES start code with stream id 0xE0, flags saying only a PTS follows, header length
            // 5, then the 33-bit PTS spread over five bytes with marker bits; 0x21 is the PTS-only
            // prefix plus a marker.
            byteArrayOf(
                0, 0, 1, 0xE0.toByte(), 0, 0, 0x80.toByte(), 0x80.toByte(), 5,
                (0x21L or (t shr 29 and 0x0E)).toByte(), (t shr 22).toByte(), (t shr 14 or 1).toByte(),
                (t shr 7).toByte(), (t shl 1 or 1).toByte(),
            ).copyInto(b, p)
        }
        return b
    }

    @Test
    fun `moving video passes with first and last pts`() {
        // Above 2^32, so the top PTS bits are decoded too.
        val start = 0x1_2345_6789L
        // start + 3600 is 40 ms later on the 90 kHz PTS clock. The second case shows the PES start
        // is still found after a 7-byte adaptation field.
        assertEquals(TvMedia(start, start + 3600), inspectTvTs(ts(listOf(start, start + 1800, start + 3600))))
        assertEquals(TvMedia(start, start + 3600), inspectTvTs(ts(listOf(start, start + 3600), adaptation = 7)))
    }

    @Test
    fun `broken or frozen streams fail`() {
        // Rejected cases: three equal PTS values, a segment of only nine packets, and a second
        // packet whose sync byte is 0x46.
        rejects { inspectTvTs(ts(listOf(9000, 9000, 9000))) }
        rejects { inspectTvTs(ts(listOf(9000, 12600), packets = 9)) }
        rejects { inspectTvTs(ts(listOf(9000, 12600)).also { it[188] = 0x46 }) }
        // Transport error indicator set.
        rejects { inspectTvTs(ts(listOf(9000, 12600)).also { it[189] = 0x81.toByte() }) }
        // One byte short of ten whole packets.
        rejects { inspectTvTs(ts(listOf(9000, 12600)).copyOf(188 * 10 - 1)) }
    }
}

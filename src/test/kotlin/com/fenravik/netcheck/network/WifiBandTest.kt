/*
 * Tables that map frequencies in MHz and channel numbers to Wi-Fi bands and channels, including
 * the edges where each range ends.
 */
package com.fenravik.netcheck.network

import org.junit.Assert.assertEquals
import org.junit.Test

class WifiBandTest {
    @Test
    fun `band from frequency`() = assertEquals(
        listOf(null, null, "2.4", "2.4", "5", "5", "6", "6", "6"),
        listOf(null, 0, 2412, 2484, 4920, 5924, 5925, 5935, 7115).map(::wifiBandFromFrequency),
    )

    /**
     * 2484 is channel 14 and 4920 is channel 184; in 6 GHz, 5935 is channel 2 and 5955 is channel
     * 1, while 2477, 5925 and 7120 give null.
     */
    @Test
    fun `channel from frequency`() = assertEquals(
        listOf(null, 1, 13, null, 14, 184, 36, null, 2, 1, 233, null),
        listOf(-1, 2412, 2472, 2477, 2484, 4920, 5180, 5925, 5935, 5955, 7115, 7120).map(::wifiChannelFromFrequency),
    )

    /**
     * Channels 1 to 14 are 2.4 GHz and 15 already maps to 5 GHz; null and 0 give no band.
     */
    @Test
    fun `band from channel`() =
        assertEquals(listOf(null, null, "2.4", "2.4", "5"), listOf(null, 0, 1, 14, 15).map(::wifiBandFromChannel))
}

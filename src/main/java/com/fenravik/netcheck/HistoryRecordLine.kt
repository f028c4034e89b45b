/*
 * Draws one history record as two text lines in a column: its timestamp, parsed with the stored
 * format and reprinted with the display format, and then its summary.
 */
package com.fenravik.netcheck

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.fenravik.netcheck.data.HistoryRecord
import com.fenravik.netcheck.ui.theme.appTextDim
import java.text.SimpleDateFormat

internal class HistoryRecordLine(
    private val fmt: SimpleDateFormat,
    private val isoFmt: SimpleDateFormat,
    private val record: HistoryRecord,
) {
        @Composable
        operator fun invoke(panel: ColumnScope) {
                        val ts = try {
                            fmt.format(isoFmt.parse(record.timestamp)!!)
                        } catch (e: Exception) {
                            record.timestamp
                        }
                        Text(ts, color = appTextDim, fontSize = 11.sp)
                        Text(record.summary, fontSize = 13.sp)
                    }
}

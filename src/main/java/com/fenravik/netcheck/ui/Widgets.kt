/*
 * Small Compose building blocks for a dark card-and-table layout: panels wrap content in a
 * rounded, padded column, and titles and labels use the dim secondary text color. A pill badge
 * shows pass or fail. Header and body rows look up column widths by position in a list of weights,
 * so both need the same weights for their columns to line up.
 */
package com.fenravik.netcheck.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenravik.netcheck.AppConfig
import com.fenravik.netcheck.ui.theme.appBorder
import com.fenravik.netcheck.ui.theme.appPanel
import com.fenravik.netcheck.ui.theme.appTextDim

@Composable
fun Panel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Background comes before padding, so the rounded fill also covers the 16dp inset. The content
    // lambda is passed straight in, so its children run in this ColumnScope.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(appPanel, RoundedCornerShape(10.dp))
            .padding(16.dp),
        content = content
    )
}

@Composable
fun SectionTitle(text: String) {
    Text(text, color = appTextDim, fontSize = 11.sp, fontWeight = FontWeight.Medium)
}

@Composable
fun MetricValue(value: String, label: String) {
    Column {
        Text(value, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text(label, color = appTextDim, fontSize = 11.sp)
    }
}

@Composable
fun Badge(ok: Boolean) {
    // The status color at 15% opacity tints the pill behind full-strength text in the same color.
    val bg = (if (ok) AppConfig.successColor else AppConfig.dangerColor).copy(alpha = 0.15f)
    val fg = if (ok) AppConfig.successColor else AppConfig.dangerColor
    Box(
        modifier = Modifier
            .background(bg, RoundedCornerShape(999.dp))
            .padding(horizontal = 8.dp, vertical = 2.dp)
    ) {
        Text(
            if (ok) "OK" else "Ошибка",
            color = fg,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
fun TableHeaderRow(titles: Array<String>, weights: List<Float>) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF1E2536))
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        // Titles past the end of weights fall back to weight 1f, and extra weights are ignored.
        // For example, three titles with weights [2f, 1f] split the row 2:1:1.
        titles.forEachIndexed { i, t ->
            Text(
                t.uppercase(),
                modifier = Modifier.weight(weights.getOrElse(i) { 1f }),
                color = appTextDim,
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

@Composable
fun TableRow(cells: List<@Composable () -> Unit>, weights: List<Float>) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each cell sits in a Box so that any composable can take a weight, using the same 1f
        // fallback as the header.
        cells.forEachIndexed { i, cell ->
            Box(modifier = Modifier.weight(weights.getOrElse(i) { 1f })) { cell() }
        }
    }
}

@Composable
fun RowDivider() {
    // The top padding gives the otherwise empty box its 0.5dp line height
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(appBorder)
            .padding(top = 0.5.dp)
    )
}

@Composable
fun PrimaryButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // When enabled is false, Button ignores clicks, so onClick never fires.
    Button(onClick = onClick, enabled = enabled) { Text(text) }
}

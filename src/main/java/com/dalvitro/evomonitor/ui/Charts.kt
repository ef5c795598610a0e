/*
 * Builds the chart section of a lazy list from a SeriesState: a title row, range filter chips,
 * then either one placeholder item or an uptime card followed by one card per series. Each series
 * card picks one rendering: a Canvas strip of status segments, a Canvas bar chart of level
 * fractions, or plain text of the latest value, with the first and last timestamps below. Helpers
 * such as stripSegments, levelBars and latestPoint supply the segment and bar data, and these
 * composables only scale it to pixels and draw it. Range changes only go out through onRange; the
 * section redraws once the caller passes back a new state.
 */
package com.dalvitro.evomonitor.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dalvitro.evomonitor.api.Series

/** Charts region of the list: title, range chips, uptime card and one card per series.
 *
 * Status series render as a strip chart, series with levels as bars and all others
 * as their latest value. While loading, or when stats failed or are missing, a single
 * placeholder item is shown instead. */
fun LazyListScope.uptimeItems(state: SeriesState, onRange: (SeriesRange) -> Unit) {
    // Every item has a fixed string key, so the lazy list keeps each item's identity across
    // recompositions instead of matching items by position.
    item(key = "chart-title") { ChartTitle() }

    item(key = "chart-range") {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // There is one chip per SeriesRange entry, in declaration order. Clicking only reports
            // the range through onRange, so the selected chip changes only when a new state
            // arrives with that range.
            SeriesRange.entries.forEach { r ->
                FilterChip(
                    selected = state.range == r,
                    onClick = { onRange(r) },
                    label = { Text(text = Copy.range(r)) },
                    modifier = Modifier.testTag("chart-range-${r.wire}"),
                )
            }
        }
    }

    when {
        // Loading is checked first, so only the loading placeholder shows while loading, even if
        // stats is already set or failed is true.
        state.loading -> item(key = "chart-loading") { ChartLoading() }
        // After this branch stats is known to be non-null, so the branches below read
        // state.stats.series directly.
        state.failed || state.stats == null -> item(key = "chart-failed") { ChartFailed() }
        // An empty series list still shows the uptime card, followed by a "no series" message
        // instead of cards.
        state.stats.series.isEmpty() -> {
            item(key = "chart-uptime") { UptimeCard(state.range, state.stats.uptimePercent) }
            item(key = "chart-none") { ChartNone() }
        }
        else -> {
            // The "chart-uptime" key appears in two branches, but only one branch runs, so the key
            // stays unique.
            item(key = "chart-uptime") { UptimeCard(state.range, state.stats.uptimePercent) }
            // Keys come from list positions ("chart-series-0", "chart-series-1", …), so a card's
            // identity follows its index, not the series it shows.
            items(state.stats.series.size, key = { i -> "chart-series-$i" }) { i ->
                SeriesCard(state.stats.series[i])
            }
        }
    }
}

@Composable
private fun UptimeCard(range: SeriesRange, percent: Double?) {
    // The summary is attached to the merged column, so a screen reader announces the card as one
    // description instead of three separate texts.
    val a11y = Copy.uptimeSummary(range, percent)
    val valueText = uptimeText(percent)

    AppCard(modifier = Modifier.fillMaxWidth().testTag("uptime-card")) {
        Column(
            modifier = Modifier.Companion
                .padding(Dimens.cardPadding)
                .semantics(mergeDescendants = true) { contentDescription = a11y },
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = Copy.CHART_UPTIME_LABEL,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // A null uptime text shows the no-record label; a text such as 99.5 is shown as
            // "99.5%".
            val visible = valueText?.let { "$it%" } ?: Copy.CHART_NO_RECORD
            Text(
                text = visible,
                modifier = Modifier.testTag("uptime-value"),
                style = MaterialTheme.typography.displaySmall,
            )
            Text(
                text = Copy.range(range),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun SeriesCard(s: Series) {
    AppCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(Dimens.cardPadding),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = s.metricKey,
                style = MaterialTheme.typography.titleSmall,
            )
            // Empty points are handled before the kind is checked. After that, a status series
            // takes precedence over levels, and any other series falls through to the latest
            // value.
            if (s.points.isEmpty()) Text(text = Copy.emptySeries(s.metricKey)) else when {
                isStatusSeries(s) -> StatusStrip(s)
                s.levels != null && s.levels.isNotEmpty() -> LevelBars(s, s.levels)
                else -> {
                    // latestPoint can still return null when points exist, and then the card falls
                    // back to the empty-series text.
                    latestPoint(s)?.let { last -> Text(text = Copy.latestValue(last.v)) }
                        ?: Text(text = Copy.emptySeries(s.metricKey))
                }
            }
            // The time row uses the first and last elements of the points list in list order.
            if (s.points.isNotEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = Copy.timeText(s.points.first().t),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Text(
                        text = Copy.timeText(s.points.last().t),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

@Composable
private fun StatusStrip(s: Series) {
    // Segments count in points, not pixels. total is never zero here, because SeriesCard calls
    // this composable only when points is non-empty.
    val segments = stripSegments(s)
    val total = s.points.size
    val darkTheme = isSystemInDarkTheme()
    val colors = StripKind.entries.associateWith { k -> statusColor(k.status, darkTheme) }
    val outline = MaterialTheme.colorScheme.outline
    val hatch = MaterialTheme.colorScheme.surfaceContainerLow
    val lastKind = latestPoint(s)?.let { lastPt -> stripKind(s, lastPt) }
    val a11y = Copy.stripSummary(
        metric = s.metricKey,
        latest = lastKind,
        downCount = downSegmentCount(s),
    )

    Canvas(
        modifier = Modifier.Companion
            .fillMaxWidth()
            .height(36.dp)
            .clearAndSetSemantics { contentDescription = a11y }
            .testTag("strip-chart"),
        onDraw = {
            val h = size.height
            segments.forEach { seg ->
                val x = size.width * seg.startIndex / total
                // Positions scale from point units to pixels: with 10 points and a 300 px width, a
                // segment at startIndex 3 with count 2 gets x = 90 and segW = 60.
                val segW = size.width * seg.count / total
                when (seg.kind) {
                    StripKind.UP, StripKind.DOWN -> {
                        drawRect(color = colors.getValue(seg.kind), topLeft = Offset(x = x, y = 0f), size = Size(width = segW, height = h))
                    }
                    // A missing segment is drawn only as a 2 px outline, so the background shows
                    // through it, unlike the filled up and down segments.
                    StripKind.MISSING -> drawRect(color = outline, topLeft = Offset(x = x, y = 0f), size = Size(width = segW, height = h), style = Stroke(width = 2f))
                }
                // Diagonal hatch over down segments, clipped to the segment
                if (seg.kind == StripKind.DOWN) {
                    // The clip keeps hatch lines inside the down segment. Lines start at x - h so
                    // the first diagonal already covers the segment's lower-left corner. Each line
                    // rises h over a width of h, a 45° slope, and lines repeat every 14 px until
                    // they pass the right edge.
                    withTransform({ clipRect(left = x, top = 0f, right = x + segW, bottom = h, clipOp = ClipOp.Intersect) }) {
                        var dx = x - h
                        while (dx < x + segW) {
                            drawLine(
                                color = hatch,
                                start = Offset(x = dx, y = h),
                                end = Offset(x = dx + h, y = 0f),
                                strokeWidth = 3f,
                            )
                            dx += 14f
                        }
                    }
                }
            }
        },
    )

    // The legend lists each kind that appears, once, in order of first occurrence, so kinds absent
    // from the strip get no mark.
    val present = segments.map { it.kind }.distinct()
    present.forEach { k -> StatusMark(k.status, stringResource(k.label)) }
}

@Composable
private fun LevelBars(s: Series, levels: List<String>) {
    // Each bar is a nullable fraction, and its drawn height is level times the canvas height: a
    // level of 0.5 on the 72 dp canvas fills half of it. Bar width is the canvas width divided by
    // the bar count, kept at least 1 px. A null bar is drawn as a 6 px outlined box on the
    // baseline.
    val bars = levelBars(s)
    val barColor = MaterialTheme.colorScheme.primary
    val outline = MaterialTheme.colorScheme.outline
    val latest = latestPoint(s)
    // The spoken summary uses the latest value when there is one, and otherwise the same
    // empty-series text as the card.
    val a11y = if (latest == null) {
        Copy.emptySeries(s.metricKey)
    } else {
        Copy.levelSummary(s.metricKey, latest.v)
    }
    Canvas(
        modifier = Modifier.Companion
            .fillMaxWidth()
            .height(72.dp)
            .clearAndSetSemantics { contentDescription = a11y }
            .testTag("level-chart"),
        onDraw = {
            val count = bars.size
            val w = size.width / count
            val h = size.height
            drawLine(color = outline, start = Offset(x = 0f, y = h), end = Offset(x = size.width, y = h), strokeWidth = 2f)
            // A bucket without a level is drawn as a small outlined box
            bars.forEachIndexed { i, level ->
                if (level != null) drawRect(color = barColor, topLeft = Offset(x = i * w, y = h - (h * level)), size = Size(width = maxOf(w, 1f), height = h * level))
                else drawRect(color = outline, topLeft = Offset(x = i * w, y = h - 6f), size = Size(width = maxOf(w, 1f), height = 6f), style = Stroke(width = 1f))
            }
        },
    )
    // This text line, the latest value and the gaps note sit below the canvas in the card's
    // column.
    Text(text = Copy.levelsLine(levels), style = MaterialTheme.typography.bodySmall)
    if (latest != null) {
        Text(text = Copy.latestValue(latest.v), fontWeight = FontWeight.Medium)
    }
    // The gaps note appears only when hasGaps reports gaps; the null boxes on the canvas show
    // where they are.
    if (hasGaps(s)) {
        Text(
            text = Copy.CHART_GAPS,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * The title, loading, failed and none composables are single-line texts; only their copy and color
 * differ.
 */
@Composable
private fun ChartTitle() {
    Text(text = Copy.CHART_TITLE, style = MaterialTheme.typography.titleMedium)
}

@Composable
private fun ChartLoading() {
    Text(text = Copy.LOADING, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun ChartFailed() {
    // The failure text uses the error color, unlike the loading and no-series texts, which use the
    // muted onSurfaceVariant color.
    Text(text = Copy.CHART_FAILED, color = MaterialTheme.colorScheme.error)
}

@Composable
private fun ChartNone() {
    Text(text = Copy.CHART_NO_SERIES, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

package com.dalvitro.evomonitor.ui

import com.dalvitro.evomonitor.api.Series
import com.dalvitro.evomonitor.api.SeriesPoint
import java.util.Locale

/** API values that make a series status-like. */
private val STRIP_VALUES = setOf("up", "down", "unknown")

/**
 * Model for the detail screen boolean/state timeline.
 *
 * A series whose points all carry status values is drawn as a three-state
 * strip: up, down, and **missing**. Every other series is drawn as level
 * bars.
 *
 * Everything is computed from the series alone; this layer does not guess
 * thresholds, expected cadence, or failure definitions.
 */

/** Whether this series is drawn as the boolean up/down/missing strip
 *  rather than as level bars. */
fun isStatusSeries(s: Series): Boolean {
    // Without this guard, `all` on an empty list is true and an empty series would become a status
    // strip. Empty series are drawn as level bars instead.
    if (s.points.isEmpty()) return false
    return s.points.all { it.v in STRIP_VALUES }
}

/** Classifies one boolean/status sample. Anything other than "up" or
 *  "down" is missing. A point with no level on a leveled series is missing
 *  too. */
fun stripKind(s: Series, p: SeriesPoint): StripKind = when {
    // This check runs before the value checks. On a leveled series, an "up" or "down" point with
    // no level counts as missing.
    s.levels != null && p.level == null -> StripKind.MISSING
    p.v == "up" -> StripKind.UP
    p.v == "down" -> StripKind.DOWN
    else -> StripKind.MISSING
}

/** Adjacent samples of the same [StripKind] collapsed into one segment, so
 *  a strip stays one segment per actual transition rather than one per
 *  sample. [StripSegment.startIndex]/[StripSegment.count] let the renderer
 *  derive each segment's time range from the points it was given. */
fun stripSegments(s: Series): List<StripSegment> {
    val out = ArrayList<StripSegment>()
    s.points.forEachIndexed { index, point ->
        val kind = stripKind(s, point)
        val last = out.lastOrNull()
        if (last != null && last.kind == kind) {
            // This extends the previous run in place. Segments stay contiguous, so start indices
            // plus counts cover every point exactly once; e.g. up, up, down gives (UP, 0, 2) and
            // (DOWN, 2, 1).
            out[out.lastIndex] = last.copy(count = last.count + 1)
        } else {
            out.add(StripSegment(kind, startIndex = index, count = 1))
        }
    }
    return out
}

/** The rendered fraction of a level-bar segment for [level] out of a
 *  [levelCount]-level series. `null` when [level] can't be drawn at all —
 *  either out of range for this series, or absent — so a missing
 *  measurement does not look like a real reading. */
fun levelRatio(level: Int?, levelCount: Int): Float? {
    // A non-positive `levelCount` also covers a series with no levels.
    if (level == null || levelCount <= 0 || level !in 0 until levelCount) return null
    // Level 0 of 4 gives 0.25 and level 3 gives 1.0, so the lowest level still draws a visible
    // bar.
    return (level + 1).toFloat() / levelCount
}

/** Every point of a leveled series as its rendered bar fraction, in the
 *  series' own order. A point yields `null` when [levelRatio] can't draw
 *  it; with [Series.levels] null every entry is `null`. */
fun levelBars(s: Series): List<Float?> {
    val levelCount = s.levels?.size ?: 0
    return s.points.map { levelRatio(it.level, levelCount) }
}

/** The most recent drawable sample, or `null` when there is none. */
fun latestPoint(s: Series): SeriesPoint? {
    val isStatus = isStatusSeries(s)
    // On level series any non-null level counts here, even one that [levelRatio] rejects.
    return s.points.lastOrNull { if (isStatus) stripKind(s, it) != StripKind.MISSING else it.level != null }
}

/** Whether the series has any missing sample. */
fun hasGaps(s: Series): Boolean {
    val isStatus = isStatusSeries(s)
    return s.points.any { if (isStatus) stripKind(s, it) == StripKind.MISSING else it.level == null }
}

/** How many distinct down episodes the strip shows. Comes straight from
 *  [stripSegments], which is what the strip itself renders. */
fun downSegmentCount(s: Series): Int = stripSegments(s).count { it.kind == StripKind.DOWN }

/** A ready-to-show uptime percentage ("99.2" / "62"), or `null` when there
 *  is none to show. Clamped to 0..100; one decimal at most, whole numbers
 *  render without the trailing ".0". */
fun uptimeText(percent: Double?): String? {
    // This must run before `coerceIn`, because NaN would pass through the clamp unchanged.
    if (percent == null || percent.isNaN()) return null
    val clamped = percent.coerceIn(0.0, 100.0)
    // `Locale.ROOT` always uses "." as the separator, which `removeSuffix` depends on. Rounding
    // can reach a whole number: 99.96 gives "100.0", then "100".
    return String.format(Locale.ROOT, "%.1f", clamped)
        .removeSuffix(".0")
}

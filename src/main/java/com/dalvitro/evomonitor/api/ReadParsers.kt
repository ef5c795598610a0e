/*
 * Turns response body strings into the public API models. Each parser decodes the text with
 * readJson into a wire class, then copies it field by field into a model, running the connection
 * and event-state strings through of(). Every parser goes through safe, so a body that fails to
 * decode yields null instead of throwing. The object keeps no state of its own, so the parsers can
 * be called in any order.
 */
package com.dalvitro.evomonitor.api

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Body 文字列を wire 型でデコードし、公開モデルに変換する。解析に失敗したら null。
 *
 * 分類/状態フィールドは of() で正規化する。
 */
internal object ReadParsers {

    /**
     * Only SerializationException and IllegalArgumentException are turned into null; any other
     * exception type thrown inside block still reaches the caller.
     */
    private inline fun <T> safe(block: () -> T): T? = try {
        block()
    } catch (e: SerializationException) {
        null
    } catch (e: IllegalArgumentException) {
        null
    }

    /**
     * Peer targets stay null when the wire list is null, unlike overview, where the targets list
     * is always mapped.
     */
    fun federated(body: String): Federated? = safe {
        val w = readJson.decodeFromString(FederatedWire.serializer(), body)
        Federated(
            generatedAt = w.generatedAt,
            peers = w.peers.map { p ->
                Peer(
                    peerId = p.peerId,
                    connection = Connection.of(p.connection),
                    checkedAt = p.checkedAt,
                    lastOkAt = p.lastOkAt,
                    openEventCount = p.openEventCount,
                    targets = p.targets?.map { it.toModel() },
                )
            },
        )
    }

    fun overview(body: String): Overview? = safe {
        val w = readJson.decodeFromString(OverviewWire.serializer(), body)
        Overview(
            generatedAt = w.generatedAt,
            openEventCount = w.openEventCount,
            targets = w.targets.map { it.toModel() },
        )
    }

    /**
     * nextCursor is copied as is. Severity keeps its raw wire value, while only state goes through
     * EventState.of.
     */
    fun events(body: String): EventsPage? = safe {
        val w = readJson.decodeFromString(EventsWire.serializer(), body)
        EventsPage(
            items = w.items.map { e ->
                MonitorEvent(
                    eventId = e.eventId,
                    ruleId = e.ruleId,
                    targetId = e.targetId,
                    metricKey = e.metricKey,
                    severity = e.severity,
                    state = EventState.of(e.state),
                    occurrenceCount = e.occurrenceCount,
                    openedAt = e.openedAt,
                    lastSeenAt = e.lastSeenAt,
                )
            },
            nextCursor = w.nextCursor,
        )
    }

    /**
     * For example, fields {"cpu": 12.5, "tags": ["a"]} become "12.5" and "[\"a\"]". A JSON null is
     * a JsonPrimitive, so it becomes the text null rather than an empty string.
     */
    fun latest(body: String): Latest? = safe {
        val w = readJson.decodeFromString(LatestWire.serializer(), body)
        Latest(
            targetId = w.targetId,
            generatedAt = w.generatedAt,
            metrics = w.metrics.map { m ->
                LatestMetric(
                    metricKey = m.metricKey,
                    rollupStart = m.rollupStart,
                    // プリミティブは内容、それ以外は JSON 表記の文字列にする
                    fields = m.fields.mapValues { (_, e: JsonElement) ->
                        (e as? JsonPrimitive)?.content ?: e.toString()
                    },
                )
            },
        )
    }

    /**
     * Missing point values become "" here, so callers of SeriesPoint see an absent v and an empty
     * string sent by the server the same way.
     */
    fun stats(body: String): Stats? = safe {
        val w = readJson.decodeFromString(StatsWire.serializer(), body)
        Stats(
            targetId = w.targetId,
            range = w.range,
            generatedAt = w.generatedAt,
            bucketMinutes = w.bucketMinutes,
            uptimePercent = w.uptimePercent,
            series = w.series.map { s ->
                Series(
                    metricKey = s.metricKey,
                    field = s.field,
                    levels = s.levels,
                    points = s.points.map { p ->
                        // v が無いときは空文字にする
                        SeriesPoint(p.t, p.v ?: "", p.level)
                    },
                )
            },
        )
    }
}

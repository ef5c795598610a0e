package com.dalvitro.evomonitor.ui

import com.dalvitro.evomonitor.api.Fetch
import com.dalvitro.evomonitor.api.MonitorClient
import com.dalvitro.evomonitor.api.TargetStatus
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * UI-independent model of the read-only monitor session. Owns the access state, the
 * home/events/detail caches, and the refresh rules; the views only render its published flows.
 *
 * Only admitted (Ok) responses fill a cache, so a failed refresh keeps the last loaded data and a
 * Forbidden/NeedLogin verdict wipes everything. Detail responses for a target that is no longer
 * shown are dropped.
 *
 * [scope] is the presentation lifetime; [io] is the dispatcher used for client calls.
 */
class MonitorModel(
    private val client: MonitorClient,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
) {
    private val _access = MutableStateFlow(Access.UNKNOWN)
    val access: StateFlow<Access> = _access

    private val _home = MutableStateFlow(HomeState())
    val home: StateFlow<HomeState> = _home

    private val _events = MutableStateFlow(EventsState())
    val events: StateFlow<EventsState> = _events

    private val _detail = MutableStateFlow<DetailState?>(null)
    val detail: StateFlow<DetailState?> = _detail

    /** Forget everything and return to the unknown access state. */
    fun reset() {
        _access.value = Access.UNKNOWN
        wipe()
    }

    private fun wipe() {
        _home.value = HomeState()
        _events.value = EventsState()
        _detail.value = null
    }

    /** Record an authorization verdict; only an admitted (Ok) response is allowed to cache. */
    private fun <T> admit(fetch: Fetch<T>): Boolean = when (fetch) {
        is Fetch.Ok -> {
            _access.value = Access.READY
            true
        }
        Fetch.NeedLogin -> {
            _access.value = Access.NEED_LOGIN
            wipe()
            false
        }
        Fetch.Forbidden -> {
            _access.value = Access.FORBIDDEN
            wipe()
            false
        }
        // Unavailable leaves access and every cache untouched, so the last loaded data stays
        // visible.
        Fetch.Unavailable -> false
    }

    /** One refresh cycle: home (federated + overview), then events only if that section was loaded. */
    fun refreshAll() {
        refreshHome()
        if (_events.value.loaded) refreshEvents()
    }

    // ── Home ───────────────────────────────────────────────────────────

    fun refreshHome() {
        // Loading is set before launching, so views see it without waiting for the coroutine.
        _home.update { it.copy(loading = true) }
        scope.launch { loadHome() }
    }

    private suspend fun loadHome(): Boolean {
        val fed = withContext(io) { client.federated() }
        if (!admit(fed)) {
            // Failed and loaded are raised only for Unavailable. After NeedLogin or Forbidden the
            // wipe has already reset home, so only loading is cleared.
            _home.update { it.copy(loading = false, failed = it.failed || fed == Fetch.Unavailable, loaded = it.loaded || fed == Fetch.Unavailable) }
            // The result means "not unavailable": NeedLogin and Forbidden return true, and only
            // Unavailable reports a failed sync.
            return fed != Fetch.Unavailable
        }
        val ov = withContext(io) { client.overview() }
        // Reaching here with access not READY means the overview returned NeedLogin or Forbidden
        // and the caches were wiped. An unavailable overview leaves READY from the federated call,
        // so it falls through and keeps the previous overview with failed set.
        if (!admit(ov) && _access.value != Access.READY) return true // access was revoked
        _home.update {
            HomeState(
                federated = (fed as Fetch.Ok).value,
                overview = (ov as? Fetch.Ok)?.value ?: it.overview,
                loaded = true,
                failed = ov !is Fetch.Ok,
                loading = false,
            )
        }
        return ov !is Fetch.Unavailable
    }

    // ── Events ─────────────────────────────────────────────────────────

    fun refreshEvents(openOnly: Boolean = _events.value.openOnly) {
        _events.update { it.copy(openOnly = openOnly, loading = true) }
        scope.launch { loadEvents(openOnly) }
    }

    private suspend fun loadEvents(openOnly: Boolean): Boolean {
        val r = withContext(io) { client.events(openOnly = openOnly) }
        if (!admit(r)) {
            _events.update { it.copy(loaded = true, failed = true, loading = false) }
            return r != Fetch.Unavailable
        }
        val page = (r as Fetch.Ok).value
        _events.value = EventsState(openOnly, page.items, page.nextCursor, loaded = true, failed = false, loading = false)
        return true
    }

    /** One reconcile cycle: home, then the loaded screens; false if any load was unavailable. */
    suspend fun syncAll(): Boolean {
        var ok = loadHome()
        val ev = _events.value
        // The load call comes before "&& ok" so it still runs when an earlier step already failed.
        if (ev.loaded) ok = loadEvents(ev.openOnly) && ok
        val d = _detail.value
        // The detail is read after loadHome, which may have wiped it. Retries only cover parts
        // that previously failed.
        if (d != null && _access.value == Access.READY) {
            if (d.failed) ok = loadLatest(d.target.targetId) && ok
            if (d.series.failed) ok = loadSeriesNow(d.target.targetId, d.series.range) && ok
        }
        return ok
    }

    fun loadMoreEvents() {
        val state = _events.value
        val cursor = state.nextCursor ?: return
        // No cursor means the last page is loaded. The loading check stops a second tap from
        // appending the same page twice.
        if (state.loading) return
        _events.update { it.copy(loading = true) }
        scope.launch {
            val r = withContext(io) { client.events(openOnly = state.openOnly, cursor = cursor) }
            // A page of a filter the user has since switched away from is dropped, so it neither
            // joins the new list nor replaces its cursor.
            if (!admit(r)) {
                _events.update { if (it.openOnly != state.openOnly) it else it.copy(loading = false, failed = true) }
                return@launch
            }
            val page = (r as Fetch.Ok).value
            _events.update { if (it.openOnly != state.openOnly) it else it.copy(items = it.items + page.items, nextCursor = page.nextCursor, loading = false, failed = false) }
        }
    }

    // ── Detail ─────────────────────────────────────────────────────────

    fun openDetail(peerId: String?, target: TargetStatus) {
        _detail.value = DetailState(peerId, target)
        // The latest value and the day series load concurrently.
        scope.launch { loadLatest(target.targetId) }
        loadSeries(target.targetId, SeriesRange.DAY)
    }

    private suspend fun loadLatest(targetId: String): Boolean {
        val r = withContext(io) { client.latest(targetId) }
        if (!admit(r)) {
            _detail.update { d -> if (d != null && d.target.targetId == targetId) d.copy(loading = false, failed = true) else d }
            return r != Fetch.Unavailable
        }
        val latest = (r as Fetch.Ok).value
        // The response, like a failure above, is dropped if the detail was closed or switched to
        // another target in the meantime.
        _detail.update { d -> if (d != null && d.target.targetId == targetId) d.copy(latest = latest, loading = false, failed = false) else d }
        return true
    }

    fun setSeriesRange(range: SeriesRange) {
        val d = _detail.value ?: return
        // Reselecting the current range reloads only after a failure.
        if (d.series.range == range && !d.series.failed) return
        loadSeries(d.target.targetId, range)
    }

    private fun loadSeries(targetId: String, range: SeriesRange) {
        _detail.update { it?.copy(series = SeriesState(range = range, stats = null, loading = true, failed = false)) }
        scope.launch { loadSeriesNow(targetId, range) }
    }

    private suspend fun loadSeriesNow(targetId: String, range: SeriesRange): Boolean {
        // The peer is read before the request, and the series is fetched from that peer.
        val peerId = _detail.value?.peerId
        // This is set again here because syncAll calls this directly, without going through
        // loadSeries; only while the detail still shows this target and range, as the answer is.
        _detail.update { d ->
            if (d != null && d.target.targetId == targetId && d.series.range == range) {
                d.copy(series = SeriesState(range, stats = null, loading = true, failed = false))
            } else d
        }
        val r = withContext(io) { client.series(targetId, range.wire, peerId) }
        if (!admit(r)) {
            _detail.update { d ->
                if (d != null && d.target.targetId == targetId && d.series.range == range) {
                    d.copy(series = SeriesState(range, stats = null, loading = false, failed = true))
                } else d
            }
            return r != Fetch.Unavailable
        }
        _detail.update { d ->
            if (d != null && d.target.targetId == targetId && d.series.range == range) {
                d.copy(series = SeriesState(range, stats = (r as Fetch.Ok).value, loading = false, failed = false))
            } else d
        }
        return true
    }

    /** Leaving the detail screen. */
    fun closeDetail() {
        _detail.value = null
    }
}

package com.dalvitro.evomonitor.update

/**
 * versionCode is 0 for release versions, since compareReleaseVersion has no code to give.
 */
data class LatestVersion(
    val versionName: String,
    val versionCode: Int,
)

/** versionCode를 정수로만 비교 — 설치 코드가 0 이하면 알 수 없음, 더 큰 값이면 새 버전, 같거나 작으면 최신 **/
fun compareVersion(installedCode: Int, latest: LatestVersion): UpdateCheck {
    // Without a positive installed code the comparison means nothing, so the result is UNKNOWN.
    if (installedCode <= 0) return UpdateCheck.unknown()
    return if (latest.versionCode > installedCode) UpdateCheck(UpdateState.NEWER_AVAILABLE, latest)
    else UpdateCheck(UpdateState.UP_TO_DATE, latest)
}

/**
 * 릴리스 버전 비교 — 설치된 [installedName]을 `ReleaseCheck`로 비교할 수 없으면
 * [UpdateState.UNKNOWN], 아니면 [ReleaseCheck.isNewer] 결과대로
 * NEWER_AVAILABLE/UP_TO_DATE. [latest]의 versionCode는 0으로 둔다.
 */
fun compareReleaseVersion(installedName: String, latest: String): UpdateCheck =
    when {
        !ReleaseCheck.canCompare(installedName) -> UpdateCheck.unknown()
        ReleaseCheck.isNewer(installedName, latest) ->
            UpdateCheck(UpdateState.NEWER_AVAILABLE, LatestVersion(latest, versionCode = 0))
        else -> UpdateCheck(UpdateState.UP_TO_DATE, LatestVersion(latest, versionCode = 0))
    }

/**
 * "1.4.2-dev.57" gives code 57. At most 9 digits stays below Int.MAX_VALUE, so toIntOrNull
 * succeeds on any match.
 */
private val DEV_VERSION = Regex("""^[0-9]{1,4}\.[0-9]{1,4}\.[0-9]{1,4}-dev\.([0-9]{1,9})$""")

/**
 * VERSION 텍스트(앞뒤 공백 제거된 첫 비어있지 않은 줄)를 파싱한다. `{major}.{minor}.{p}-dev.{run}`
 * 형식이면 접미사의 정수를 versionCode로 쓴다. 그 외 형식이면 null을 돌려준다 — 호출 쪽이
 * `ReleaseCheck.parseVersion`으로 한 번 더 받아 볼 여지를 남겨 둔다(`UpdateClient.check` 참고).
 */
fun parseLatestVersion(body: String): LatestVersion? {
    // Only the first non-blank line counts, and any later lines are ignored.
    val versionName = body.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }
        ?: return null
    val code = DEV_VERSION.matchEntire(versionName)?.groupValues?.get(1)?.toIntOrNull()
        ?: return null
    return LatestVersion(versionName, code)
}

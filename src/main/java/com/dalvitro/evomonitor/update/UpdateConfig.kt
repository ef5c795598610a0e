package com.dalvitro.evomonitor.update

/**
 * 기본 업데이트 설정.
 *
 * baseUrl: 업데이트 번들 디렉터리 — [UpdatePolicy.visible]을 통과하지 못하면 null.
 *
 * [signaturePolicy]는 REQUIRED — `sha256sums.txt.sig`가 없으면
 * [UpdateFailure.NO_SIGNATURE]로 끝나고 설치가 열리지 않는다.
 */
object UpdateConfig {

    /**
     * This is evaluated on every read. A non-https base yields null, which keeps updates hidden.
     */
    val baseUrl: String?
        get() {
            val base =
                "https://repo.example/repository/evo-bin-dev/evo-monitor-android/dev/latest"
            return if (UpdatePolicy.visible(base)) base else null
        }

    val signaturePolicy: SignaturePolicy
        get() = SignaturePolicy.REQUIRED
}

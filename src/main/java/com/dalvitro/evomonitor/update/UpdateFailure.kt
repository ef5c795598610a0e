package com.dalvitro.evomonitor.update

/** 업데이트 한 벌이 가질 수 있는 실패 원인 **/
enum class UpdateFailure {
    NETWORK,        // sums/APK 받기 실패(끊김·타임아웃·HTTP 오류) 또는 버전 형식 거부
    NO_HASH,        // sha256sums.txt에서 evo-monitor.apk 해시를 못 찾음
    HASH_MISMATCH,  // 받은 APK의 SHA-256이 sums의 값과 다름 — 받은 파일은 지워진다
    NO_SIGNATURE,   // REQUIRED 정책인데 sha256sums.txt.sig가 없다
    BAD_SIGNATURE,  // sha256sums.txt.sig가 신뢰 공개키 어디에도 맞지 않는다(또는 서명 대상 sums가 제대로 읽히지 않음)
    TOO_LARGE,      // APK가 하드 한도를 넘김
    STORAGE,        // 받을 디렉터리를 만들거나 파일을 옮길 수 없음
    /**
     * UpdateClient never returns these last two. They describe the install step that follows a
     * download.
     */
    INSTALL_PERMISSION, // "알 수 없는 앱 설치" 권한이 없다
    LAUNCH,         // 설치 인텐트를 띄우지 못함
}

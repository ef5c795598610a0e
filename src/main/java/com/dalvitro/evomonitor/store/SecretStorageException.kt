package com.dalvitro.evomonitor.store

/**
 * 암·복호화를 끝내지 못했을 때 `encrypt` / `decrypt` 가 던진다.
 * message 는 한국어로 된 정해진 문구 하나(예: "복호화하지 못했습니다")만 쓰고,
 * 세부 원인은 [Throwable.getCause] 에 담아 둔다.
 */
class SecretStorageException(message: String, cause: Throwable? = null) : Exception(message, cause)

package com.dalvitro.evomonitor.report

/** 제보에 첨부하는 JPEG 이미지. */
class ReportImage(val mimeType: String, val bytes: ByteArray) {

    /** mime 문자열, 크기, JPEG 매직바이트(FF D8 FF)를 함께 본다. */
    val valid: Boolean
        get() = mimeType == JPEG && bytes.size in 1..MAX_BYTES && bytes.size >= 3 &&
            bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte()

    /** 바이트 내용으로 만든 식별 값. */
    val identity: Int get() = bytes.size * 31 + bytes.contentHashCode()

    companion object {
        // The mime string must match exactly, so "image/JPEG" is invalid.
        const val JPEG = "image/jpeg"
        // The three magic bytes mean the smallest valid image is 3 bytes.
        const val MAX_BYTES = 1_048_576
    }

    // 바이트 내용은 출력하지 않는다.
    override fun toString(): String = "ReportImage(redacted)"
}

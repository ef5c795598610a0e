package com.dalvitro.evomonitor.update

import java.io.File
import java.io.IOException
import java.security.MessageDigest

/**
 * 업데이트 한 벌 — 확인과 받기.
 *   • 확인 : base의 VERSION 텍스트 한 줄을 현재 설치된 버전과 비교한다.
 *   • 받기 : sha256sums.txt + 서명(.sig) + 무결성 → 설치 가능한 .apk 파일.
 *
 * [base]는 한 디렉터리 — VERSION, evo-monitor.apk, sha256sums.txt(.sig)를 여기서 받는다.
 *
 * 설치 권한 자체는 여기서 확인하거나 요청하지 않는다.
 *
 * 멱등 — [destDir]에 같은 버전의 .apk가 이미 있고 해시가 여전히 맞으면 APK를
 * 다시 받지 않고 그 파일을 돌려준다. 다른 버전의 찌꺼기는 같은 디렉터리에서 치운다.
 */
class UpdateClient(
    baseUrl: String,
    private val http: UpdateHttp,
    private val signaturePolicy: SignaturePolicy = SignaturePolicy.REQUIRED,
    private val publicKeys: List<String> = ReleaseSignature.PUBLIC_KEYS,
) {
    /**
     * Trailing slashes are stripped so every path built as base + "/name" has exactly one slash.
     */
    private val base = baseUrl.trimEnd('/')

    /**
     * VERSION 본문이 dev 형식(`parseLatestVersion`)이면 versionCode를 정수로 비교하고
     * (`compareVersion`), 아니면 `ReleaseCheck.parseVersion`으로 읽은 릴리스 버전을
     * [installedName]과 비교한다(`compareReleaseVersion`). 어느 쪽도 안 되거나
     * VERSION을 읽지 못하면 [UpdateState.UNKNOWN]이다.
     */
    fun check(installedCode: Int, installedName: String = ""): UpdateCheck = try {
        // Any failure here, including a body over 64 KiB, is turned into UNKNOWN by the catch
        // below.
        val body = http.getText(base + "/VERSION", MAX_TEXT_BYTES)
        val devLatest = parseLatestVersion(body)
        when {
            // The dev format wins: a body of "1.2.3-dev.57" is compared by 57 and never reaches
            // the release parser.
            devLatest != null -> compareVersion(installedCode, devLatest)
            else -> ReleaseCheck.parseVersion(body)
                ?.let { compareReleaseVersion(installedName, it) }
                ?: UpdateCheck.unknown()
        }
    } catch (e: Exception) {
        UpdateCheck.unknown()
    }

    sealed interface Result {
        data class Success(val file: File, val version: String) : Result
        data class Failure(val reason: UpdateFailure) : Result
    }

    fun download(version: String, destDir: File): Result {
        // 버전을 파일명에 쓰기 전에 모양부터 확인한다.
        if (!SAFE_VERSION.matches(version)) return Result.Failure(UpdateFailure.NETWORK)

        // [해시 수집] — 기대 해시 없이는 검증이 없다.
        val sums = try {
            http.getText(base + "/sha256sums.txt", MAX_TEXT_BYTES)
        } catch (e: Exception) {
            return Result.Failure(UpdateFailure.NETWORK)
        }
        // A missing hash entry returns before destDir is created or touched, so files already
        // there stay as they are.
        val expected = expectedHashFor(sums, APK_NAME)
            ?: return Result.Failure(UpdateFailure.NO_HASH)

        if (!destDir.isDirectory && !destDir.mkdirs()) {
            return Result.Failure(UpdateFailure.STORAGE)
        }

        // [서명 검증] — 서명이 없거나 틀리면, 이미 받아 둔 .apk가 있어도 그 경로를
        // 타기 전에 먼저 거르고 디렉터리의 파일을 모두 지운다.
        signatureFailure(sums)?.let { failure ->
            destDir.listFiles()?.filter { it.isFile }?.forEach { it.delete() }
            // The wipe includes a previously verified APK, so a later call under a bad signature
            // cannot reuse it.
            return Result.Failure(failure)
        }

        val finalFile = File(destDir, "evo-monitor-$version.apk")
        // Reuse is checked only after the signature step, against the hash from the sums just
        // fetched.
        if (finalFile.isFile && sha256Of(finalFile).equals(expected, ignoreCase = true)) {
            return Result.Success(finalFile, version)
        }
        // This clears other versions and leftover .part files. A mismatched finalFile is kept
        // until the delete before rename.
        destDir.listFiles()?.filter { it.isFile && it != finalFile }?.forEach { it.delete() }

        // The download goes to .part so isDownloaded never sees a half-written APK.
        val part = File(destDir, "evo-monitor-$version.apk.part")
        try {
            http.download(base + "/" + APK_NAME, part, MAX_APK_BYTES)
        } catch (e: TooLargeException) {
            part.delete()
            return Result.Failure(UpdateFailure.TOO_LARGE)
        } catch (e: Exception) {
            part.delete()
            return Result.Failure(UpdateFailure.NETWORK)
        }

        // The comparison ignores case because sums may list uppercase hex, while sha256Of returns
        // lowercase.
        if (!sha256Of(part).equals(expected, ignoreCase = true)) {
            part.delete()
            return Result.Failure(UpdateFailure.HASH_MISMATCH)
        }

        return try {
            // The old file is removed first because renameTo can fail when the target exists.
            finalFile.delete()
            if (!part.renameTo(finalFile)) throw IOException("rename")
            Result.Success(finalFile, version)
        } catch (e: IOException) {
            part.delete()
            Result.Failure(UpdateFailure.STORAGE)
        }
    }

    /** 서명 단계 실패 코드, 또는 통과였으면 null. [sums]에 디코딩 실패 문자(U+FFFD)가 있으면 서명을 검증하지 않고 BAD_SIGNATURE로 본다. */
    private fun signatureFailure(sums: String): UpdateFailure? {
        val sig = try {
            http.getText(base + "/" + SIGNATURE_NAME, ReleaseSignature.MAX_SIGNATURE_BYTES)
        } catch (e: Exception) {
            null
        }
        return when {
            // A present signature is verified even when the policy is not REQUIRED. A blank body
            // counts as absent.
            !sig.isNullOrBlank() -> when {
                // U+FFFD means the text is no longer the bytes that were signed, so re-encoding it
                // could never verify.
                sums.contains('\uFFFD') -> UpdateFailure.BAD_SIGNATURE
                !ReleaseSignature.verify(sums.toByteArray(Charsets.UTF_8), sig, publicKeys) ->
                    UpdateFailure.BAD_SIGNATURE
                else -> null
            }
            signaturePolicy == SignaturePolicy.REQUIRED -> UpdateFailure.NO_SIGNATURE
            else -> null // 서명 없이 해시 검증만으로 진행한다.
        }
    }

    override fun toString(): String = "UpdateClient" // baseUrl은 넣지 않는다.

    companion object {
        const val APK_NAME = "evo-monitor.apk"
        const val SIGNATURE_NAME = "sha256sums.txt.sig"

        /** APK 크기 상한(200 MiB). */
        const val MAX_APK_BYTES = 200L * 1024 * 1024

        /** VERSION·sha256sums.txt 크기 상한(64 KiB). */
        const val MAX_TEXT_BYTES = 64 * 1024

        /** 파일명에 쓰이는 버전 — 영숫자와 `._-`만, 1~40자. */
        private val SAFE_VERSION = Regex("[0-9A-Za-z._-]{1,40}")

        /** [destDir]에 [version]의 APK 파일이 이미 있는지 — 해시는 보지 않는다. [version]이 규약(SAFE_VERSION)에 어긋나면 false. */
        fun isDownloaded(destDir: File, version: String): Boolean =
            SAFE_VERSION.matches(version) && File(destDir, "evo-monitor-$version.apk").isFile

        /** `sha256sums.txt`에서 [name]에 해당하는 64-hex 해시, 없거나 형식이 이상하면 null. */
        fun expectedHashFor(sums: String, name: String): String? {
            for (line in sums.lineSequence()) {
                val parts = line.trim().split(' ').filter { it.isNotEmpty() }
                // A line like "<64 hex>  ./evo-monitor.apk" matches and the first match wins.
                // Fields are split only on spaces, not tabs.
                if (parts.size >= 2 && parts[0].length == 64 &&
                    parts[0].all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' } &&
                    parts[1].removePrefix("./") == name
                ) return parts[0]
            }
            return null
        }

        /** SHA-256(소문자 hex). */
        fun sha256Of(file: File): String {
            val md = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buf = ByteArray(32 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    md.update(buf, 0, n)
                }
            }
            // The 32 digest bytes become 64 lowercase hex characters.
            return md.digest().joinToString("") { b -> "%02x".format(b) }
        }
    }
}

package kr.gartelin.kepi.util

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import java.net.URL
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object UpdateChecker {

    private const val TAG = "UpdateChecker"
    private const val MANIFEST_URL = "https://updates.example/downloads/manifest.json"

    /**
     * 현재 버전 < minVersion 이면 강제 업데이트 다이얼로그 표시.
     * 네트워크 실패 시 조용히 무시 (앱 사용 차단하지 않음).
     *
     * @param onForceUpdate 강제 업데이트 다이얼로그에서 "지금 업데이트" 를
     *        누를 때 브라우저를 연 직후 호출됨. null 이면 다이얼로그 동작만 수행.
     */
    suspend fun check(
        context: Context,
        currentVersionName: String,
        onForceUpdate: (() -> Unit)? = null,
    ) {
        try {
            // A fetch failure gives null and the check ends quietly. fetchManifest already logs
            // the failure, so this path does not block the app.
            val manifest = fetchManifest() ?: return
            val minVersion = manifest.optString("minVersion", "")
            val latestVersion = manifest.optString("version", "")

            // minVersion 이 설정되어 있어야만 강제 업데이트 가능
            if (minVersion.isEmpty()) {
                Log.d(TAG, "minVersion 미설정 — 업데이트 체크 건너뜀")
                return
            }

            Log.d(TAG, "버전 체크: current=$currentVersionName, min=$minVersion, latest=$latestVersion")

            if (isVersionLessThan(currentVersionName, minVersion)) {
                Log.w(TAG, "강제 업데이트 필요: $currentVersionName < $minVersion")
                // AlertDialog must be built and shown on the main thread, while the caller may be
                // on any dispatcher.
                withContext(Dispatchers.Main) {
                    showForceUpdateDialog(context, latestVersion, onForceUpdate)
                }
            } else {
                Log.d(TAG, "버전 최신 상태 — 업데이트 불필요")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // 네트워크 실패는 앱 사용을 차단하지 않음
            Log.e(TAG, "업데이트 체크 실패 (무시): ${e.message}")
        }
    }

    private suspend fun fetchManifest(): JSONObject? = withContext(Dispatchers.IO) {
        try {
            val url = URL(MANIFEST_URL)
            JSONObject(url.readBytes().toString(Charsets.UTF_8))
        } catch (e: Exception) {
            Log.e(TAG, "manifest 다운로드 실패: ${e.message}")
            null
        }
    }

    /**
     * Drops any suffix after the first "-", then maps each non-numeric part to 0. For example,
     * "1.2.3-beta" becomes [1, 2, 3], and "1.x" becomes [1, 0].
     */
    private fun parseVersion(v: String): List<Int> =
        v.substringBefore("-")
            .split(".")
            .map { it.toIntOrNull() ?: 0 }

    private fun isVersionLessThan(current: String, required: String): Boolean {
        val cur = parseVersion(current)
        val req = parseVersion(required)
        // A missing part counts as 0, so "1.2" and "1.2.0" compare equal and neither is less than
        // the other.
        val maxLen = maxOf(cur.size, req.size)
        for (i in 0 until maxLen) {
            val c = cur.getOrNull(i) ?: 0
            val r = req.getOrNull(i) ?: 0
            if (c < r) return true
            if (c > r) return false
        }
        // Equal versions return false, so a user already on minVersion is not forced to update.
        return false
    }

    /**
     * 강제 업데이트 다이얼로그.
     * - 취소 버튼 없음 (setCancelable(false) 로 백버튼/바깥탭도 막음)
     * - "지금 업데이트" 클릭 시 브라우저 열고 [onForceUpdate] 콜백 호출
     */
    private fun showForceUpdateDialog(
        context: Context,
        latestVersion: String,
        onForceUpdate: (() -> Unit)?,
    ) {
        // The context must be able to show a dialog, such as an Activity. The browser intent
        // carries no NEW_TASK flag.
        AlertDialog.Builder(context)
            .setTitle("업데이트 필요")
            .setMessage(
                "현재 버전이 더 이상 지원되지 않습니다.\n" +
                "최신 버전($latestVersion)으로 업데이트해 주세요.\n\n" +
                "업데이트 후 다시 실행해 주세요."
            )
            .setCancelable(false)
            .setPositiveButton("지금 업데이트") { _, _ ->
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://updates.example/download"))
                )
                // 이후 처리 (예: 앱 종료) 는 호출자가 결정
                onForceUpdate?.invoke()
            }
            .show()
    }
}

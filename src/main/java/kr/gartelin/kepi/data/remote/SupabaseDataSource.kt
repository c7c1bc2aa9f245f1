package kr.gartelin.kepi.data.remote

import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kr.gartelin.kepi.data.model.RawEventEntity
import kr.gartelin.kepi.util.PrefManager
import kr.gartelin.kepi.util.WorkspaceEntry
import org.json.JSONArray
import org.json.JSONObject

/**
 * Supabase 서버 통신 (Auth + REST).
 *
 * 서버 주소와 anon key는 설정 화면에서 저장한 PrefManager 값을 쓴다. 호출은 모두 블로킹이므로
 * IO 디스패처에서 불러야 한다. 실패는 예외 대신 null / false 로 돌려준다.
 */
class SupabaseDataSource(private val prefs: PrefManager) {

    companion object {
        private const val TAG = "SupabaseDataSource"
        private const val TIMEOUT_MS = 10_000
    }

    /** 이메일/비밀번호 로그인. 성공 시 (access_token, user.id), 실패 시 (null, null). */
    fun signIn(email: String, password: String): Pair<String?, String?> = try {
        val body = JSONObject().put("email", email).put("password", password)
        val json = JSONObject(request("POST", "/auth/v1/token?grant_type=password", body.toString()))
        val token = json.optString("access_token").ifEmpty { null }
        val userId = json.optJSONObject("user")?.optString("id")?.ifEmpty { null }
        Pair(token, userId)
    } catch (e: Exception) {
        Log.e(TAG, "로그인 실패: ${e.message}")
        Pair(null, null)
    }

    /** 로그인한 사용자가 속한 워크스페이스 목록. 실패 시 null. */
    fun fetchWorkspaces(): List<WorkspaceEntry>? = try {
        val arr = JSONArray(request("GET", "/rest/v1/workspaces?select=id,name", null, prefs.accessToken))
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            WorkspaceEntry(o.getString("id"), o.optString("name").ifEmpty { o.getString("id") })
        }
    } catch (e: Exception) {
        Log.e(TAG, "워크스페이스 조회 실패: ${e.message}")
        null
    }

    /** 이벤트 일괄 업로드. 서버가 받아들였으면 true. 로컬 전용 컬럼(retry_count, next_retry_at, synced)은 보내지 않는다. */
    fun uploadEvents(events: List<RawEventEntity>): Boolean = try {
        val rows = JSONArray()
        for (e in events) {
            rows.put(JSONObject().apply {
                put("client_id", e.clientId)
                put("workspace_id", e.workspaceId)
                put("source_kind", e.sourceKind)
                put("payload_json", e.payloadJson)
                put("metadata_json", e.metadataJson)
                put("device_id", e.deviceId)
                put("occurred_at", e.occurredAt)
                put("client_clock_offset_ms", e.clientClockOffsetMs ?: JSONObject.NULL)
                put("device_owner_role", e.deviceOwnerRole)
                put("tap_session_id", e.tapSessionId ?: JSONObject.NULL)
                put("degraded_mode", e.degradedMode)
                put("confidence_level", e.confidenceLevel)
                put("created_at", e.createdAt)
            })
        }
        request("POST", "/rest/v1/raw_events", rows.toString(), prefs.accessToken)
        true
    } catch (e: Exception) {
        Log.e(TAG, "이벤트 업로드 실패: ${e.message}")
        false
    }

    /** 2xx 가 아니면 IOException. */
    private fun request(method: String, path: String, body: String?, accessToken: String? = null): String {
        val conn = URL(prefs.supabaseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.setRequestProperty("apikey", prefs.supabaseAnonKey)
            conn.setRequestProperty("Authorization", "Bearer ${accessToken ?: prefs.supabaseAnonKey}")
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Prefer", "resolution=ignore-duplicates")
            if (body != null) {
                conn.doOutput = true
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            if (code !in 200..299) throw IOException("HTTP $code $method $path")
            return conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            conn.disconnect()
        }
    }
}

/*
 * Keeps the app's connection settings, login session, selected workspace, sensor consents and HCE
 * values in one private SharedPreferences file. Each property reads the file on every get and
 * writes through an edit block on every set. String getters fall back to an empty string and
 * Boolean ones to false, so callers test for emptiness rather than null. The workspace list is
 * stored as one string of encoded id|name pairs, and addWorkspaceToList works through that
 * property's getter and setter. isLoggedIn and isConfigured only check that the relevant strings
 * are non-empty, and logout clears the keys that isLoggedIn reads.
 */
package kr.gartelin.kepi.util

import android.content.Context
import android.net.Uri
import androidx.core.content.edit
import java.util.UUID

class PrefManager(context: Context) {

    /**
     * No values are cached in fields, so each property read sees the latest write from any
     * PrefManager on the same file.
     */
    private val prefs = context.getSharedPreferences("kepi_prefs", Context.MODE_PRIVATE)

    companion object {
        private const val KEY_SUPABASE_URL = "supabase_url"
        private const val KEY_SUPABASE_ANON_KEY = "supabase_anon_key"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USER_EMAIL = "user_email"
        private const val KEY_WORKSPACE_ID = "workspace_id"        // 현재 선택된 워크스페이스
        private const val KEY_WORKSPACE_NAME = "workspace_name"
        private const val KEY_WORKSPACE_LIST = "workspace_list"    // 최근 방문 목록 (JSON-lite: "id|name,id|name,...")
        private const val KEY_DEVICE_OWNER_ROLE = "device_owner_role"
        private const val KEY_CONSENT_GPS = "consent_gps"
        private const val KEY_CONSENT_GYROSCOPE = "consent_gyroscope"
        private const val KEY_CONSENT_ACCELEROMETER = "consent_accelerometer"
        private const val KEY_CONSENT_BLE = "consent_ble"
        private const val KEY_HCE_ENABLED = "hce_enabled"
        private const val KEY_HCE_TOKEN = "hce_token"
        private const val KEY_DEVICE_ID = "device_id"
    }

    var supabaseUrl: String
        get() = prefs.getString(KEY_SUPABASE_URL, "") ?: ""
        set(v) = prefs.edit { putString(KEY_SUPABASE_URL, v) }

    var supabaseAnonKey: String
        get() = prefs.getString(KEY_SUPABASE_ANON_KEY, "") ?: ""
        set(v) = prefs.edit { putString(KEY_SUPABASE_ANON_KEY, v) }

    var accessToken: String
        get() = prefs.getString(KEY_ACCESS_TOKEN, "") ?: ""
        set(v) = prefs.edit { putString(KEY_ACCESS_TOKEN, v) }

    var userId: String
        get() = prefs.getString(KEY_USER_ID, "") ?: ""
        set(v) = prefs.edit { putString(KEY_USER_ID, v) }

    var userEmail: String
        get() = prefs.getString(KEY_USER_EMAIL, "") ?: ""
        set(v) = prefs.edit { putString(KEY_USER_EMAIL, v) }

    var activeWorkspaceId: String
        get() = prefs.getString(KEY_WORKSPACE_ID, "") ?: ""
        set(v) = prefs.edit { putString(KEY_WORKSPACE_ID, v) }

    var activeWorkspaceName: String
        get() = prefs.getString(KEY_WORKSPACE_NAME, "") ?: ""
        set(v) = prefs.edit { putString(KEY_WORKSPACE_NAME, v) }

    // 최근 방문 워크스페이스 목록 (최대 10개, MRU 순)
    var savedWorkspaceList: List<WorkspaceEntry>
        get() {
            val raw = prefs.getString(KEY_WORKSPACE_LIST, "") ?: ""
            if (raw.isEmpty()) {
                // 저장된 목록이 없으면 현재 워크스페이스로 대체
                val id = activeWorkspaceId
                val name = activeWorkspaceName
                // The fallback uses the id in place of an empty name. For example, id "w1" with an
                // empty name gives one entry ("w1","w1"), and an empty id gives an empty list.
                return if (id.isNotEmpty()) listOf(WorkspaceEntry(id, name.ifEmpty { id })) else emptyList()
            }
            // Each comma-separated entry must split into exactly two pieces on '|'. For example,
            // "a|Team,broken" yields only ("a","Team"), while "x|" still yields ("x","") because
            // split keeps the trailing empty piece.
            return raw.split(",").mapNotNull { entry ->
                val parts = entry.split("|")
                if (parts.size == 2) WorkspaceEntry(Uri.decode(parts[0]), Uri.decode(parts[1])) else null
            }
        }
        set(list) {
            // Only the first 10 entries are persisted, so callers should put the most recent
            // entries first. Ids and names are URI-encoded, so a comma or pipe in a name survives.
            val raw = list.take(10).joinToString(",") { "${Uri.encode(it.id)}|${Uri.encode(it.name)}" }
            prefs.edit { putString(KEY_WORKSPACE_LIST, raw) }
        }

    // 워크스페이스 추가 (이미 있으면 아무것도 하지 않음)
    fun addWorkspaceToList(id: String, name: String) {
        // This reads through the getter, so when nothing is stored the active workspace already
        // counts as the first entry and is treated as present.
        val current = savedWorkspaceList.toMutableList()
        // A duplicate id leaves the list untouched: the entry is not moved to the front and its
        // name is not updated.
        if (current.none { it.id == id }) {
            current.add(0, WorkspaceEntry(id, name))
            // The new entry goes in front, so an 11-entry list loses its former 10th entry when
            // trimmed here.
            savedWorkspaceList = current.take(10)
        }
    }

    // 기기 소유자 역할 (기본값 "worker")
    var deviceOwnerRole: String
        get() = prefs.getString(KEY_DEVICE_OWNER_ROLE, "worker") ?: "worker"
        set(v) = prefs.edit { putString(KEY_DEVICE_OWNER_ROLE, v) }

    // ── 동의 여부 ────────────────
    var consentGps: Boolean
        get() = prefs.getBoolean(KEY_CONSENT_GPS, false)
        set(v) = prefs.edit { putBoolean(KEY_CONSENT_GPS, v) }

    var consentGyroscope: Boolean
        get() = prefs.getBoolean(KEY_CONSENT_GYROSCOPE, false)
        set(v) = prefs.edit { putBoolean(KEY_CONSENT_GYROSCOPE, v) }

    var consentAccelerometer: Boolean
        get() = prefs.getBoolean(KEY_CONSENT_ACCELEROMETER, false)
        set(v) = prefs.edit { putBoolean(KEY_CONSENT_ACCELEROMETER, v) }

    var consentBle: Boolean
        get() = prefs.getBoolean(KEY_CONSENT_BLE, false)
        set(v) = prefs.edit { putBoolean(KEY_CONSENT_BLE, v) }

    // HCE 사용 여부 및 토큰
    var hceEnabled: Boolean
        get() = prefs.getBoolean(KEY_HCE_ENABLED, false)
        set(v) = prefs.edit { putBoolean(KEY_HCE_ENABLED, v) }

    var hceToken: String
        get() = prefs.getString(KEY_HCE_TOKEN, "") ?: ""
        set(v) = prefs.edit { putString(KEY_HCE_TOKEN, v) }

    // deviceId: 없으면 새 UUID를 생성해 저장
    val deviceId: String
        get() {
            // The first read stores a new random UUID and returns it. Later reads find a non-empty
            // value and return that same id until the preferences are cleared.
            val id = prefs.getString(KEY_DEVICE_ID, "") ?: ""
            if (id.isEmpty()) {
                val newId = UUID.randomUUID().toString()
                prefs.edit { putString(KEY_DEVICE_ID, newId) }
                return newId
            }
            return id
        }

    private fun setDeviceId(idValue: String) { /* set via deviceId getter logic */ }

    /**
     * Both values must be non-empty. logout removes both, so this returns false right after it
     * runs.
     */
    fun isLoggedIn(): Boolean = accessToken.isNotEmpty() && userId.isNotEmpty()

    fun isConfigured(): Boolean = supabaseUrl.isNotEmpty() && supabaseAnonKey.isNotEmpty()

    fun logout() {
        // Only session and active-workspace keys are removed. The saved workspace list, device id,
        // role, consents, HCE values and connection settings all stay.
        prefs.edit {
            remove(KEY_ACCESS_TOKEN)
            remove(KEY_USER_ID)
            remove(KEY_USER_EMAIL)
            remove(KEY_WORKSPACE_ID)
            remove(KEY_WORKSPACE_NAME)
        }
    }
}

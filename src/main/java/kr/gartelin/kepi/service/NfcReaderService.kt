/*
 * Runs a foreground service that receives NFC tags, either from a reader-mode callback or as a Tag
 * passed in a start intent, and turns each tap into rows in the local raw-event database. A plain
 * tag yields an nfc_tag row, then an optional sensor row and an optional BLE row, all sharing one
 * tap session id and occurredAt. A tag that exposes IsoDep is instead sent a SELECT APDU as a
 * phone node and recorded only when the workspace id in its reply matches the local one. Both
 * paths run in a coroutine scope owned by the service and cancelled in onDestroy, and each path
 * that records a row ends by calling SyncWorker.runNow and posting a tag notification.
 */
package kr.gartelin.kepi.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import java.time.Instant
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import kr.gartelin.kepi.R
import kr.gartelin.kepi.data.local.AppDatabase
import kr.gartelin.kepi.data.model.RawEventEntity
import kr.gartelin.kepi.ui.home.HomeActivity
import kr.gartelin.kepi.util.PrefManager
import kr.gartelin.kepi.util.SensorCollector

import org.json.JSONObject

/**
 * NfcReaderService — foreground service에서 NfcAdapter.enableReaderMode로 NFC 태그 수신.
 *
 * 핵심 플로우:
 *   1. 태그 감지 (ISO-DEP 지원 시 폰노드로 처리)
 *   2. nfc_tag 이벤트 기록
 *   3. SensorCollector로 탭 순간 센서 측정 (가속도계 + 자이로 + GPS)
 *   4. BLE 동의 시 주변 기기 스캔
 *   5. 폰노드(HCE 앱) 응답 시 phone_nfc_node source_kind로 기록
 *   6. SyncWorker로 서버 동기화
 */
class NfcReaderService : Service() {

    /**
     * start and handleTag both use startForegroundService, so onCreate has to reach
     * startForeground promptly or the platform stops the service.
     */
    companion object {
        private const val TAG = "NfcReaderService"
        private const val CHANNEL_ID = "kepi_nfc"
        private const val NOTIF_ID = 1001
        /**
         * Kept apart from NOTIF_ID so that each tag notification replaces the previous one under
         * this id without touching the ongoing foreground notification.
         */
        private const val NOTIF_TAG_ID = 1002

        fun start(context: Context) {
            val intent = Intent(context, NfcReaderService::class.java)
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, NfcReaderService::class.java))
        }

        // HomeActivity 포그라운드 디스패치로 받은 태그를 서비스로 넘긴다
        fun handleTag(context: Context, tag: Tag) {
            // If the service is already running, onCreate is not run again. Only onStartCommand
            // sees this intent and reads the tag back from EXTRA_TAG.
            val intent = Intent(context, NfcReaderService::class.java).putExtra(NfcAdapter.EXTRA_TAG, tag)
            context.startForegroundService(intent)
        }
    }

    /**
     * Null when the device has no NFC. In that case enableNfcReader returns early and only tags
     * forwarded through handleTag are processed.
     */
    private var nfcAdapter: NfcAdapter? = null
    private lateinit var prefs: PrefManager
    /**
     * With SupervisorJob, one tap coroutine that fails does not cancel the scope for later taps.
     * The IO dispatcher takes the blocking work: database inserts, transceive, and the sensor and
     * BLE waits.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // ──────────────────────────────────────────────────────
    // Lifecycle
    // ──────────────────────────────────────────────────────

    override fun onCreate() {
        super.onCreate()
        prefs = PrefManager(this)
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        // Called before the reader is enabled, so the foreground requirement is met even if
        // enableReaderMode throws.
        startForeground(NOTIF_ID, buildNotification())
        enableNfcReader()
        Log.d(TAG, "NFC 수신 서비스 시작")
    }

    override fun onDestroy() {
        super.onDestroy()
        disableNfcReader()
        // Cancels any tap coroutines still in flight, including sensor or BLE waits. After this,
        // the scope can no longer launch.
        scope.cancel()
        Log.d(TAG, "NFC 수신 서비스 종료")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Intents without a tag, such as the one sent by start, only keep the service alive. The
        // return value is the base class's default restart mode.
        intent?.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)?.let { onTagDiscovered(it) }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // ──────────────────────────────────────────────────────
    // NFC reader mode
    // ──────────────────────────────────────────────────────

    private fun enableNfcReader() {
        val adapter = nfcAdapter ?: run {
            Log.w(TAG, "NFC 어댑터 없음 — 서비스 NFC 수신 불가")
            return
        }
        try {
            // A null activity is passed here, so any exception is caught and logged and the
            // service stays up. The flags poll the A, B, F and V technologies, and SKIP_NDEF_CHECK
            // has the platform skip probing for NDEF before the callback fires.
            adapter.enableReaderMode(
                null,
                NfcAdapter.ReaderCallback { tag -> onTagDiscovered(tag) },
                NfcAdapter.FLAG_READER_NFC_A
                    or NfcAdapter.FLAG_READER_NFC_B
                    or NfcAdapter.FLAG_READER_NFC_F
                    or NfcAdapter.FLAG_READER_NFC_V
                    or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                null
            )
            Log.d(TAG, "NFC Reader Mode 활성화")
        } catch (e: Exception) {
            // enableReaderMode는 Activity 필요 — Service에서는 HomeActivity 포그라운드 디스패치로 폴백
            Log.e(TAG, "enableReaderMode 실패: ${e.message}. HomeActivity 포그라운드 디스패치로 폴백.")
        }
    }

    private fun disableNfcReader() {
        try {
            // Exceptions are swallowed because reader mode may never have been enabled.
            nfcAdapter?.disableReaderMode(null)
        } catch (_: Exception) {}
    }

    // ──────────────────────────────────────────────────────
    // Tag discovered
    // ──────────────────────────────────────────────────────

    private fun onTagDiscovered(tag: Tag) {
        // Each UID byte becomes two uppercase hex digits; for example, bytes 0x04 and 0xA1 give
        // "04A1".
        val tagUid = tag.id.joinToString("") { "%02X".format(it) }
        Log.d(TAG, "NFC 태그 감지: $tagUid")

        // 폰노드 시도 먼저 — ISO-DEP로 HCE 앱 식별
        val isoDep = IsoDep.get(tag)
        // A tag that supports IsoDep never produces an nfc_tag row, even when the SELECT exchange
        // later fails.
        if (isoDep != null) {
            handleHcePhone(isoDep, tagUid)
            return
        }

        // 일반 NFC 스티커 처리
        scope.launch {
            // sessionId links the nfc_tag, multi_axis_sensor and bluetooth_signal rows of one tap.
            // Every row also carries the tap time as occurredAt, and the actual measurement time
            // goes into sensor_collected_at.
            val sessionId = UUID.randomUUID().toString()
            val occurredAt = Instant.now().toString()
            val workspaceId = prefs.activeWorkspaceId
            val deviceId = prefs.deviceId
            // With no active workspace, nothing is recorded, no sync is triggered and no
            // notification is shown.
            if (workspaceId.isEmpty()) {
                Log.w(TAG, "워크스페이스 미설정 — 이벤트 무시")
                return@launch
            }

            // NFC 태그 이벤트 기록
            val nfcPayload = JSONObject().apply {
                put("tag_uid", tagUid)
                // Tech class names joined with commas, for example
                // "android.nfc.tech.NfcA,android.nfc.tech.MifareUltralight".
                put("tech_list", tag.techList.joinToString(","))
            }
            // The tag row is inserted before the sensor and BLE waits, so it is kept even if those
            // later steps fail.
            enqueue(
                clientId = UUID.randomUUID().toString(),
                workspaceId = workspaceId,
                sourceKind = "nfc_tag",
                payload = nfcPayload,
                deviceId = deviceId,
                occurredAt = occurredAt,
                tapSessionId = sessionId,
                metadata = JSONObject().apply { put("source", "background_service") }
            )

            // ── 탭트리거 모션 측정 ─────────────────────────
            val collector = SensorCollector(this@NfcReaderService, prefs)
            // Waits for up to 3000 ms. A null result skips the motion row but not the BLE step.
            val tapMotion = collector.collectOnce(timeoutMs = 3000)
            if (tapMotion != null) {
                // Only non-null readings are written, so a missing sensor leaves its key out of
                // the payload instead of storing null.
                val motionPayload = JSONObject().apply {
                    tapMotion.gpsLat?.let { put("gps_lat", it) }
                    tapMotion.gpsLng?.let { put("gps_lng", it) }
                    tapMotion.gpsAccuracyM?.let { put("gps_accuracy_m", it) }
                    tapMotion.gyroscopePitch?.let { put("gyroscope_pitch", it) }
                    tapMotion.gyroscopeYaw?.let { put("gyroscope_yaw", it) }
                    tapMotion.gyroscopeRoll?.let { put("gyroscope_roll", it) }
                    tapMotion.accelerometerX?.let { put("accelerometer_x", it) }
                    tapMotion.accelerometerY?.let { put("accelerometer_y", it) }
                    tapMotion.accelerometerZ?.let { put("accelerometer_z", it) }
                    put("sensor_collected_at", tapMotion.collectedAt)
                }
                enqueue(
                    clientId = UUID.randomUUID().toString(),
                    workspaceId = workspaceId,
                    sourceKind = "multi_axis_sensor",
                    payload = motionPayload,
                    deviceId = deviceId,
                    occurredAt = occurredAt,
                    tapSessionId = sessionId,
                    metadata = JSONObject().apply {
                        put("tap_trigger", true)
                        // Lists the consents held at write time; for example, GPS and
                        // accelerometer consent give "gps,accelerometer", and no consents give an
                        // empty string.
                        val kinds = buildList {
                            if (prefs.consentGps) add("gps")
                            if (prefs.consentGyroscope) add("gyroscope")
                            if (prefs.consentAccelerometer) add("accelerometer")
                        }
                        put("consent_kinds", kinds.joinToString(","))
                    }
                )
            }

            // ── BLE 근거리 기기 스캔 ─────────────────────
            if (prefs.consentBle) {
                val bleDevices = collector.scanBleOnce(scanDurationMs = 2000)
                if (bleDevices.isNotEmpty()) {
                    val blePayload = collector.bleDevicesToPayload(bleDevices)
                    enqueue(
                        clientId = UUID.randomUUID().toString(),
                        workspaceId = workspaceId,
                        sourceKind = "bluetooth_signal",
                        payload = blePayload,
                        deviceId = deviceId,
                        occurredAt = occurredAt,
                        tapSessionId = sessionId,
                        metadata = JSONObject().apply {
                            put("tap_trigger", true)
                            // This literal repeats the duration passed to scanBleOnce, so the two
                            // values have to change together.
                            put("scan_duration_ms", 2000)
                        }
                    )
                    Log.d(TAG, "BLE 기기 ${bleDevices.size}개 기록")
                }
            }

            // 동기화 트리거
            SyncWorker.runNow(this@NfcReaderService)

            // 알림 업데이트
            showTagNotification(tagUid)
        }
    }

    // ──────────────────────────────────────────────────────
    // 폰노드 처리 — ISO-DEP로 HCE 앱 응답 읽기
    // ──────────────────────────────────────────────────────

    private fun handleHcePhone(isoDep: IsoDep, tagUid: String) {
        // The IsoDep handle is used inside the coroutine after onTagDiscovered has returned. On an
        // empty workspace, the return happens before connect, so the finally block below is never
        // reached.
        scope.launch {
            // HCE 응답과 비교할 로컬 워크스페이스 ID
            val myWorkspaceId = prefs.activeWorkspaceId
            if (myWorkspaceId.isEmpty()) {
                Log.w(TAG, "워크스페이스 미설정 — HCE 이벤트 무시")
                return@launch
            }
            try {
                isoDep.connect()
                // The timeout is applied after connect and governs the transceive call below.
                isoDep.timeout = 3000

                // KEPI AID SELECT 명령
                // AID: F0 43 41 52 45 4C 4F 57 (8 bytes) "CARELOW"
                val selectCmd = byteArrayOf(
                    0x00, 0xA4.toByte(), 0x04, 0x00,
                    0x08,
                    0xF0.toByte(), 0x43, 0x41, 0x52, 0x45, 0x4C, 0x4F, 0x57,
                    0x00
                )
                // An ISO 7816-4 SELECT by name: CLA 00, INS A4, P1 04, P2 00, Lc 08, then the
                // eight AID bytes, then Le 00.
                val resp = isoDep.transceive(selectCmd)

                // 응답 최소 3바이트 (데이터 ... + SW1 SW2)
                if (resp.size < 3) {
                    // A reply of two bytes or fewer has no JSON body; for example, a bare 90 00 is
                    // rejected here.
                    Log.w(TAG, "HCE 응답 너무 짧음")
                    return@launch
                }

                // The status words are the last two bytes, and only 9000 is accepted. Any other
                // status returns without recording anything.
                val sw1 = resp[resp.size - 2]
                val sw2 = resp[resp.size - 1]
                if (sw1 != 0x90.toByte() || sw2 != 0x00.toByte()) {
                    Log.w(TAG, "HCE SW 오류: %02X%02X".format(sw1, sw2))
                    return@launch
                }

                // 성공 응답 파싱 — {"workspaceId":..., "deviceId":..., "token":...}
                val jsonBytes = resp.copyOf(resp.size - 2)
                // The body is everything except the two status bytes, decoded as UTF-8. Malformed
                // JSON throws, and the catch below absorbs it.
                val jsonStr = String(jsonBytes, Charsets.UTF_8)
                val hceData = JSONObject(jsonStr)

                // Missing keys become "". Because an empty local workspace id returned earlier, a
                // reply without workspaceId can never pass the equality check.
                val remoteWorkspaceId = hceData.optString("workspaceId", "")
                val remoteDeviceId = hceData.optString("deviceId", "")
                val remoteToken = hceData.optString("token", "")

                // ── 워크스페이스 fail-CLOSED ─────────────────
                // 가드: 원격 워크스페이스가 로컬과 일치하지 않으면 무시
                if (remoteWorkspaceId != myWorkspaceId) {
                    Log.w(TAG, "HCE 워크스페이스 불일치 — 무시 (remote=$remoteWorkspaceId, mine=$myWorkspaceId)")
                    return@launch
                }

                Log.d(TAG, "HCE 폰 노드 인증 성공: deviceId=$remoteDeviceId")

                // The phone-node row gets its own session id and timestamp, and they are shared
                // with no other row.
                val now = Instant.now().toString()
                val sessionId = UUID.randomUUID().toString()

                enqueue(
                    clientId = UUID.randomUUID().toString(),
                    workspaceId = myWorkspaceId,
                    sourceKind = "phone_nfc_node",
                    payload = JSONObject().apply {
                        put("tag_uid", tagUid)
                        // hce_device_id: 원격 디바이스 식별자 (내 디바이스 ID 아님)
                        put("hce_device_id", remoteDeviceId)
                        // The token is cut to eight characters plus an ellipsis; for example,
                        // "abcdefghij" becomes "abcdefgh…", and tokens of eight characters or
                        // fewer are stored whole. The only check behind workspace_verified is the
                        // string equality above.
                        put(
                            "hce_token_prefix",
                            if (remoteToken.length > 8) remoteToken.take(8) + "…" else remoteToken
                        )
                        put("workspace_verified", true)
                    },
                    deviceId = prefs.deviceId,
                    occurredAt = now,
                    tapSessionId = sessionId,
                    metadata = JSONObject().apply {
                        put("source", "hce_phone_node")
                        put("workspace_match", true)
                    }
                )

                SyncWorker.runNow(this@NfcReaderService)
                // The tagUid parameter slot is reused to show the remote device id in the
                // notification text.
                showTagNotification("폰 노드: $remoteDeviceId")

            } catch (e: Exception) {
                // Covers connection loss, I/O and JSON errors alike. These are only logged and no
                // row is written.
                Log.e(TAG, "HCE 통신 오류: ${e.message}")
            } finally {
                // Always closes the connection once the try block is entered; errors from close
                // are ignored.
                try { isoDep.close() } catch (_: Exception) {}
            }
        }
    }

    private suspend fun enqueue(
        clientId: String,
        workspaceId: String,
        sourceKind: String,
        payload: JSONObject,
        metadata: JSONObject,
        deviceId: String,
        occurredAt: String,
        tapSessionId: String
    ) {
        // Writes one row per call. createdAt reuses occurredAt, clientClockOffsetMs is left null,
        // and deviceOwnerRole is read from prefs at insert time.
        val dao = AppDatabase.getInstance(this).rawEventDao()
        dao.insert(
            RawEventEntity(
                clientId = clientId,
                workspaceId = workspaceId,
                sourceKind = sourceKind,
                payloadJson = payload.toString(),
                metadataJson = metadata.toString(),
                deviceId = deviceId,
                occurredAt = occurredAt,
                clientClockOffsetMs = null,
                tapSessionId = tapSessionId,
                deviceOwnerRole = prefs.deviceOwnerRole,
                createdAt = occurredAt
            )
        )
    }

    // ──────────────────────────────────────────────────────
    // 알림
    // ──────────────────────────────────────────────────────

    private fun buildNotification(): Notification {
        // The channel is created before the builder uses CHANNEL_ID. Creating a channel that
        // already exists does not add a second one.
        createChannel()
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("케피 수집 중")
            .setContentText("NFC 태그를 인식할 준비가 됐어요")
            .setSmallIcon(R.drawable.ic_nfc)
            .setOngoing(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    this, 0,
                    Intent(this, HomeActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE
                )
            )
            .build()
    }

    private fun showTagNotification(tagUid: String) {
        // Auto-cancel removes the notification when tapped. Each call overwrites the previous tag
        // notification under NOTIF_TAG_ID.
        val notif = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("NFC 태그 기록됨")
            .setContentText("태그 ID: $tagUid")
            .setSmallIcon(R.drawable.ic_nfc)
            .setAutoCancel(true)
            .build()
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIF_TAG_ID, notif)
    }

    private fun createChannel() {
        // IMPORTANCE_LOW keeps both the ongoing and the per-tag notifications silent.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "케피 NFC 수집",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "백그라운드 NFC 태그 수집 서비스"
        }
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
    }
}

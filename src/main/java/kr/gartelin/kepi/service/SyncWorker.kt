package kr.gartelin.kepi.service

import android.app.NotificationManager
import android.content.Context
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.gartelin.kepi.KepApplication
import kr.gartelin.kepi.R
import kr.gartelin.kepi.data.local.AppDatabase
import kr.gartelin.kepi.data.remote.SupabaseDataSource
import kr.gartelin.kepi.util.PrefManager

/**
 * 대기 중인 이벤트를 서버로 올리는 WorkManager 작업.
 *
 * 성공하면 synced, 실패하면 retry_count 와 next_retry_at 을 늘려 다음 시도까지 getPendingEvents 에서 빠진다.
 * 끝나면 보존 기간이 지난 행을 지우고 결과를 kepi_sync 채널에 알린다.
 */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    companion object {
        private const val TAG = "SyncWorker"
        private const val PERIODIC_WORK = "kepi_sync_periodic"
        private const val ONE_OFF_WORK = "kepi_sync_now"
        private const val NOTIF_ID = 2001
        private const val BASE_RETRY_MINUTES = 1L
        private const val MAX_RETRY_MINUTES = 60L * 6
        // 동기화된 행은 짧게, 미동기화 행은 더 오래 보관
        private const val SYNCED_RETENTION_DAYS = 7L
        private const val UNSYNCED_RETENTION_DAYS = 30L

        // RawEventDao 가 텍스트로 비교하는 UTC 형식
        private val UTC_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

        private val networkConstraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(networkConstraints)
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(PERIODIC_WORK, ExistingPeriodicWorkPolicy.KEEP, request)
        }

        fun runNow(context: Context) {
            val request = OneTimeWorkRequestBuilder<SyncWorker>()
                .setConstraints(networkConstraints)
                .build()
            WorkManager.getInstance(context)
                .enqueueUniqueWork(ONE_OFF_WORK, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
        }
    }

    override suspend fun doWork(): Result {
        val prefs = PrefManager(applicationContext)
        if (!prefs.isLoggedIn() || !prefs.isConfigured()) return Result.success()

        val dao = AppDatabase.getInstance(applicationContext).rawEventDao()
        val now = Instant.now()
        val pending = dao.getPendingEvents()
        if (pending.isNotEmpty()) {
            val ids = pending.map { it.clientId }
            val uploaded = withContext(Dispatchers.IO) { SupabaseDataSource(prefs).uploadEvents(pending) }
            if (uploaded) {
                dao.markSynced(ids)
                notify("${ids.size}건 동기화 완료")
            } else {
                // 배치의 재시도 횟수가 늘수록 대기 시간을 두 배씩 늘린다
                val retries = pending.maxOf { it.retryCount }
                val waitMinutes = minOf(BASE_RETRY_MINUTES shl minOf(retries, 16), MAX_RETRY_MINUTES)
                dao.markFailed(ids, UTC_FORMAT.format(now.plus(Duration.ofMinutes(waitMinutes))))
                notify("동기화 실패 — ${ids.size}건은 ${waitMinutes}분 후 다시 시도합니다")
            }
            Log.d(TAG, "동기화 ${if (uploaded) "성공" else "실패"}: ${ids.size}건")
        }

        dao.deleteSyncedBefore(UTC_FORMAT.format(now.minus(Duration.ofDays(SYNCED_RETENTION_DAYS))))
        dao.deleteExpiredBefore(UTC_FORMAT.format(now.minus(Duration.ofDays(UNSYNCED_RETENTION_DAYS))))
        return Result.success()
    }

    private fun notify(text: String) {
        val notif = NotificationCompat.Builder(applicationContext, KepApplication.CHANNEL_SYNC)
            .setContentTitle("케피 동기화")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_nfc)
            .setSilent(true)
            .setAutoCancel(true)
            .build()
        val nm = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIF_ID, notif)
    }
}

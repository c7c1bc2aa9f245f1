package kr.gartelin.kepi

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.work.Configuration
import kr.gartelin.kepi.service.SyncWorker
import kr.gartelin.kepi.util.PrefManager

/**
 * Application 클래스.
 *
 * 앱 시작 시 NotificationChannel 생성을 담당한다.
 * Android 8.0(API 26) 이상에서는 알림 표시 전에 채널이 반드시 등록되어 있어야 하므로
 * Application.onCreate()에서 일괄 등록한다.
 *
 * - kepi_sync: 동기화 결과를 알리는 조용한 채널 (IMPORTANCE_LOW)
 * - kepi_nfc:  NFC 수집 포그라운드 서비스 채널 (IMPORTANCE_LOW)
 * - kepi_push: 서비스 푸시 알림 채널 (IMPORTANCE_DEFAULT — 기본 소리/진동)
 */
class KepApplication : Application(), Configuration.Provider {

    // WorkManager는 첫 사용 시 이 설정으로 초기화된다 (매니페스트의 자동 초기화 대신)
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    /**
     * Channels are registered before any scheduling so that anything SyncWorker posts already has
     * a channel to post to.
     */
    override fun onCreate() {
        super.onCreate()
        createNotificationChannels()
        // 로그인된 상태이면 동기화 주기 작업 스케줄 보장
        val prefs = PrefManager(this)
        // Scheduling only runs when both login and configuration are present, so a half-set-up
        // install never starts periodic sync.
        if (prefs.isLoggedIn() && prefs.isConfigured()) {
            SyncWorker.schedule(this)
        }
    }

    /**
     * Re-registering an existing channel id only updates its name and description. The importance
     * the user already has stays, so changing IMPORTANCE_* here does not reach installed apps.
     */
    private fun createNotificationChannels() {
        val nm = getSystemService(NotificationManager::class.java)

        // 동기화 결과 알림 채널
        val syncChannel = NotificationChannel(
            CHANNEL_SYNC,
            "동기화 알림",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "NFC 태깅 데이터 동기화 결과를 알려줍니다."
        }

        // NFC 포그라운드 서비스 채널
        val nfcChannel = NotificationChannel(
            CHANNEL_NFC,
            "NFC 수집 서비스",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "NFC 태깅 수집 서비스가 실행 중입니다."
        }

        // 서비스 푸시 채널 (진동/소리 허용)
        val pushChannel = NotificationChannel(
            CHANNEL_PUSH,
            "해솔 알림",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "해솔 서비스 알림을 표시합니다."
        }

        nm.createNotificationChannels(listOf(syncChannel, nfcChannel, pushChannel))
    }

    /**
     * These ids are the keys of channels already created on devices. Renaming one leaves the old
     * channel behind and creates a new one.
     */
    companion object {
        const val CHANNEL_SYNC = "kepi_sync"
        const val CHANNEL_NFC  = "kepi_nfc"
        const val CHANNEL_PUSH = "kepi_push"
    }
}

package kr.gartelin.kepi.ui.home

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope

import java.time.LocalDate
import java.time.ZoneId

import kotlinx.coroutines.launch

import kr.gartelin.kepi.data.local.AppDatabase
import kr.gartelin.kepi.databinding.ActivityHomeBinding
import kr.gartelin.kepi.service.NfcReaderService
import kr.gartelin.kepi.service.SyncWorker
import kr.gartelin.kepi.ui.login.LoginActivity
import kr.gartelin.kepi.ui.session.SessionActivity
import kr.gartelin.kepi.ui.settings.SettingsActivity
import kr.gartelin.kepi.util.PrefManager
import kr.gartelin.kepi.util.UpdateChecker

/**
 * 홈 화면
 *
 * 사용자, 워크스페이스, 수집 현황을 보여주고 NFC 수집 서비스를 켜고 끈다.
 * 수집 중에는 포그라운드 디스패치로 받은 태그를 NfcReaderService 로 넘긴다
 * (서비스의 enableReaderMode 는 Activity 가 없으면 실패한다).
 */
class HomeActivity : AppCompatActivity() {

    private lateinit var prefs: PrefManager
    private lateinit var binding: ActivityHomeBinding
    private var nfcAdapter: NfcAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = PrefManager(this)

        if (!prefs.isLoggedIn()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)

        binding.switchNfc.setOnCheckedChangeListener { _, checked ->
            if (checked) NfcReaderService.start(this) else NfcReaderService.stop(this)
            // 상태 복원 중(onResume 이전)에는 onResume 에서 켠다
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) updateForegroundDispatch()
            refresh()
        }

        binding.btnSync.setOnClickListener {
            SyncWorker.runNow(this)
            Toast.makeText(this, "동기화를 요청했습니다.", Toast.LENGTH_SHORT).show()
        }

        binding.btnSession.setOnClickListener {
            startActivity(Intent(this, SessionActivity::class.java))
        }

        binding.btnSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        binding.btnSwitchWorkspace.setOnClickListener { showWorkspaceSwitcher() }

        binding.btnCheckUpdate.setOnClickListener {
            val versionName = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
            // 강제 업데이트로 브라우저를 연 뒤에는 앱을 닫는다
            lifecycleScope.launch { UpdateChecker.check(this@HomeActivity, versionName) { finishAffinity() } }
        }
    }

    override fun onResume() {
        super.onResume()
        if (!::binding.isInitialized) return
        updateForegroundDispatch()
        refresh()
    }

    override fun onPause() {
        super.onPause()
        if (::binding.isInitialized) nfcAdapter?.disableForegroundDispatch(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG) ?: return
        NfcReaderService.handleTag(this, tag)
    }

    /** 앞에 떠 있고 수집이 켜져 있을 때만 모든 태그를 이 화면으로 받는다. */
    private fun updateForegroundDispatch() {
        val adapter = nfcAdapter ?: return
        if (binding.switchNfc.isChecked && adapter.isEnabled) {
            val pending = PendingIntent.getActivity(
                this, 0,
                Intent(this, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_MUTABLE
            )
            adapter.enableForegroundDispatch(this, pending, null, null)
        } else {
            adapter.disableForegroundDispatch(this)
        }
    }

    private fun refresh() {
        binding.tvUserName.text = prefs.userEmail
        binding.tvWorkspace.text = prefs.activeWorkspaceName.ifEmpty { "워크스페이스 미선택" }
        binding.tvStatus.text = when {
            nfcAdapter == null -> "이 기기는 NFC를 지원하지 않습니다."
            nfcAdapter?.isEnabled != true -> "NFC가 꺼져 있습니다. 설정에서 켜 주세요."
            binding.switchNfc.isChecked -> "NFC 수집 중"
            else -> "수집 중지됨"
        }

        lifecycleScope.launch {
            val dao = AppDatabase.getInstance(this@HomeActivity).rawEventDao()
            // occurred_at 과 같은 형식(UTC Instant 문자열)의 오늘 0시
            val todayStart = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toString()
            binding.tvPendingCount.text = "대기 중 ${dao.pendingCount()}건"
            binding.tvTodayCount.text = "오늘 ${dao.todayCount(todayStart)}건"
            val last = dao.getSyncedEvents(1).firstOrNull()
            binding.tvLastSync.text = "마지막 동기화: " +
                (last?.occurredAt?.take(19)?.replace("T", " ") ?: "없음")
        }
    }

    private fun showWorkspaceSwitcher() {
        val workspaces = prefs.savedWorkspaceList
        if (workspaces.isEmpty()) {
            Toast.makeText(this, "저장된 워크스페이스가 없습니다. 설정에서 불러와 주세요.", Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle("워크스페이스 전환")
            .setItems(workspaces.map { it.name }.toTypedArray()) { _, which ->
                prefs.activeWorkspaceId = workspaces[which].id
                prefs.activeWorkspaceName = workspaces[which].name
                refresh()
            }
            .show()
    }
}
